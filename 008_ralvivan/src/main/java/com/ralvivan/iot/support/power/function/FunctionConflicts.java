/*
 * Lists, for each function, the other functions it may run in parallel with, and turns these lists
 * into a symmetric lookup table. getConflictTable maps every pair of FunctionPowerState values to
 * true when the pair may run together and to false otherwise. FunctionPowerState.findConflicts
 * treats the false entries as conflicts.
 */
package com.ralvivan.iot.support.power.function;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 功能并行配置
 * 
 */
enum FunctionConflicts {
	/**
	 * Each constant names one function followed by its parallel partners, and the table marks both
	 * directions. For example, P3 lists Barcode beside FingerPrint, so Barcode→FingerPrint and
	 * FingerPrint→Barcode are both true. HfB appears in no row, so it stays false against every
	 * function.
	 */
	P1(FunctionPowerState.Barcode, FunctionPowerState.FarIr, FunctionPowerState.InfraredThermometer,
			FunctionPowerState.Lf, FunctionPowerState.Uhf, FunctionPowerState.Idcard), P2(
			FunctionPowerState.FarIr, FunctionPowerState.InfraredThermometer), P3(FunctionPowerState.FingerPrint,
			FunctionPowerState.Barcode, FunctionPowerState.Lf, FunctionPowerState.FarIr,
			FunctionPowerState.SamCard), P4(FunctionPowerState.Lf, FunctionPowerState.InfraredThermometer), P5(
			FunctionPowerState.Uhf, FunctionPowerState.FarIr, FunctionPowerState.Lf,
			FunctionPowerState.InfraredThermometer), P6(FunctionPowerState.SamCard,
			FunctionPowerState.Barcode, FunctionPowerState.Lf), 
	P7(FunctionPowerState.Idcard, FunctionPowerState.Barcode, FunctionPowerState.Lf)
	;
	private final FunctionPowerState function;

	private final FunctionPowerState[] parallelFunctions;

	FunctionConflicts(FunctionPowerState functionPowerStatement,
			FunctionPowerState... fs) {
		this.function = functionPowerStatement;
		this.parallelFunctions = fs;
	}

	private final static Map<FunctionPowerState, Map<FunctionPowerState, Boolean>> conflictTable;

	static {

		HashMap<FunctionPowerState, Map<FunctionPowerState, Boolean>> 冲突配置 = new HashMap<FunctionPowerState, Map<FunctionPowerState, Boolean>>();

		// Every pair starts false, so any pair absent from all rows counts as a conflict, and
		// since no row lists its own function, each function is false against itself.
		for (FunctionPowerState f : FunctionPowerState.values()) {
			HashMap<FunctionPowerState, Boolean> map = new HashMap<FunctionPowerState, Boolean>();
			for (FunctionPowerState e : FunctionPowerState.values()) {
				map.put(e, false);
			}
			冲突配置.put(f, map);
		}

		for (FunctionConflicts 并行项 : FunctionConflicts.values()) {
			FunctionPowerState 功能配置 = 并行项.function;
			FunctionPowerState[] 可并行配置数组 = 并行项.parallelFunctions;

			for (int i = 0; i < 可并行配置数组.length; i++) {
				冲突配置.get(功能配置).put(可并行配置数组[i], true);
				冲突配置.get(可并行配置数组[i]).put(功能配置, true);
			}
		}

		// Both the rows and the outer map are wrapped read-only, so a caller must copy a row
		// before changing it.
		for (FunctionPowerState function : FunctionPowerState.values()) {
			冲突配置.put(function, Collections.unmodifiableMap(冲突配置
					.get(function)));
		}

		conflictTable = Collections.unmodifiableMap(冲突配置);
	}

	/**
	 * 禁止修改
	 */
	public final static synchronized Map<FunctionPowerState, Map<FunctionPowerState, Boolean>> getConflictTable() {
		return conflictTable;
	}

}

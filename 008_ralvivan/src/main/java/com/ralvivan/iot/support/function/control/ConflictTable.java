/*
 * Builds, once at class load, a read-only table that says for each pair of power functions whether
 * they may be held together; PowerFunction.findConflicts reads a row of it.
 */
package com.ralvivan.iot.support.function.control;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

enum ConflictTable {
	P1(PowerFunction.Barcode),
	P2(PowerFunction.FarIr),
	P3(PowerFunction.FingerPrint),
	P4(PowerFunction.Lf),
	P5(PowerFunction.Uhf),
	P6(PowerFunction.Idcard);

	private final PowerFunction powerType;
	private final PowerFunction[] parallelTypes;

	/**
	 * The varargs list names the functions allowed alongside powerType; every constant here passes
	 * none.
	 */
	ConflictTable(PowerFunction functionPowerStatement, PowerFunction... functionPowerStatementS) {
		this.powerType = functionPowerStatement;
		this.parallelTypes = functionPowerStatementS;
	}

	public synchronized static final Map<PowerFunction, Map<PowerFunction, Boolean>> getConflictTable() {
		return CONFLICT_TABLE;
	}

	public static final Map<PowerFunction, Map<PowerFunction, Boolean>> CONFLICT_TABLE;

	static {
		// Every pair starts as false, including each function paired with itself, and HfB gets a
		// row even though no constant names it.
		final HashMap<PowerFunction, Map<PowerFunction, Boolean>> 冲突配置 = new HashMap<>();
		for (PowerFunction statement : PowerFunction.values()) {
			final HashMap<PowerFunction, Boolean> map = new HashMap<>();
			for (PowerFunction other : PowerFunction.values()) {
				map.put(other, false);
			}
			冲突配置.put(statement, map);
		}
		for (ConflictTable 并行项 : ConflictTable.values()) {
			// 功能配置
			final PowerFunction 功能配置 = 并行项.powerType;
			// 该功能可使用的并行功能配置
			final PowerFunction[] 可并行配置数组 = 并行项.parallelTypes;
			// Marks each pair in both rows, so the table stays symmetric.
			for (int i = 0; i < 可并行配置数组.length; i++) {
				冲突配置.get(功能配置).put(可并行配置数组[i], true);
				冲突配置.get(可并行配置数组[i]).put(功能配置, true);
			}
		}
		// 锁住冲突配置
		for (PowerFunction statement : PowerFunction.values()) {
			// Wraps each row before the outer map, so neither level can be changed through
			// CONFLICT_TABLE.
			冲突配置.put(statement, Collections.unmodifiableMap(冲突配置.get(statement)));
		}
		CONFLICT_TABLE = Collections.unmodifiableMap(冲突配置);
	}
}

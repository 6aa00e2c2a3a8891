/*
 * Builds, once at class load, a read-only map that says for every pair of FunctionPowerLock values
 * whether the two may hold power at the same time. Each constant names one function and the
 * functions it may run beside, and every such pair is written in both directions. Any pair that no
 * constant mentions stays false, meaning the two conflict; this includes a function paired with
 * itself. FunctionPowerLock.conflictsOf reads this map to find which locked functions block a new
 * claim.
 */
package com.ralvivan.iot.support.function.power;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 两两冲突表,与系统无关的配置.<br>
 * 默认互斥(除非显示配置为并行,否则表明冲突互斥)
 * <p>
 * 此表配置项不可重复出现(即A,[BC]与[BC],A不可同时出现)
 * 故此处存储为双向.
 * <p>
 */
enum FunctionConflictTable {
    P1(FunctionPowerLock.Barcode,
            FunctionPowerLock.FarIr,
            FunctionPowerLock.InfraredThermometer,
            FunctionPowerLock.Lf,
            FunctionPowerLock.Uhf,
            FunctionPowerLock.Idcard
    ),
    P2(FunctionPowerLock.FarIr,
            FunctionPowerLock.InfraredThermometer
    ),
    P3(FunctionPowerLock.FingerPrint,
            FunctionPowerLock.Barcode,
            FunctionPowerLock.Lf,
            FunctionPowerLock.FarIr,
            FunctionPowerLock.SamCard,
            FunctionPowerLock.Uhf
    )

    , P4(FunctionPowerLock.Lf,
            FunctionPowerLock.InfraredThermometer
    ),

    P5(FunctionPowerLock.Uhf,
            FunctionPowerLock.FarIr,
            FunctionPowerLock.Lf,
            FunctionPowerLock.InfraredThermometer
    ),

    P6(FunctionPowerLock.SamCard,

            FunctionPowerLock.Barcode,
            FunctionPowerLock.Lf
    ),
    P7(FunctionPowerLock.Idcard,

            FunctionPowerLock.Barcode,
            FunctionPowerLock.Lf
    ),


    ;
    private final FunctionPowerLock function;
    private final FunctionPowerLock[] parallelFunctions;

    private final static Map<FunctionPowerLock, Map<FunctionPowerLock, Boolean>> conflictTable;

    static {
        // This block runs after all constants are built, so each constant's function and
        // parallelFunctions are already set. For example, P3 sets FingerPrint→Barcode and
        // Barcode→FingerPrint to true, while FingerPrint→InfraredThermometer is named by no
        // constant and stays false.
        HashMap<FunctionPowerLock, Map<FunctionPowerLock, Boolean>> 冲突配置 = new HashMap<FunctionPowerLock, Map<FunctionPowerLock, Boolean>>();
        /*
         * 默认都是冲突的(除非显示在下面配置为并行)
		 */
        for (FunctionPowerLock statement : FunctionPowerLock.values()) {
            HashMap<FunctionPowerLock, Boolean> map = new HashMap<FunctionPowerLock, Boolean>();
            for (FunctionPowerLock other : FunctionPowerLock.values()) {
                map.put(other, false);
            }
            冲突配置.put(statement, map);
        }
		/*
		 * 显示配置哪些功能可以并行
		 */
        for (FunctionConflictTable 并行项 : FunctionConflictTable.values()) {
            FunctionPowerLock 功能配置 = 并行项.function;
            FunctionPowerLock[] 可并行配置数组 = 并行项.parallelFunctions;
            for (int index = 0; index < 可并行配置数组.length; index++) {
                冲突配置.get(功能配置).put(可并行配置数组[index], true);
                冲突配置.get(可并行配置数组[index]).put(功能配置, true);
            }
        }
        /*
          冲突配置表不可修改
         */
        for (FunctionPowerLock function : FunctionPowerLock.values()) {
            // Wrapping each inner map and then the outer map keeps both levels read-only for
            // callers of getConflictTable.
            冲突配置.put(function, Collections.unmodifiableMap(冲突配置.get(function)));
        }
        conflictTable = Collections.unmodifiableMap(冲突配置);
    }

    FunctionConflictTable(FunctionPowerLock function, FunctionPowerLock... parallelFunctions) {
        this.function = function;
        this.parallelFunctions = parallelFunctions;
    }

    public final synchronized static Map<FunctionPowerLock, Map<FunctionPowerLock, Boolean>> getConflictTable() {
        return conflictTable;
    }
}

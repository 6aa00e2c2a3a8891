/*
 * Builds, once at class load, an immutable symmetric table that says which pairs of
 * FunctionPowerStatement functions may be powered at the same time. Each constant names one
 * function and the functions it may run alongside. The static block sets every pair to false,
 * marks each listed pair true in both directions, and then freezes every row and the outer map.
 * FunctionPowerStatement.conflictsOf reads one row and treats a false entry as a clash.
 */
package com.ralvivan.iot.support.device.st917;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 允许的功能并行情况的配置
 */
enum ConflictTable {
    P1(FunctionPowerStatement.Barcode, FunctionPowerStatement.FarIr, FunctionPowerStatement.FingerPrint, FunctionPowerStatement.Lf,
            FunctionPowerStatement.Uhf, FunctionPowerStatement.HfB, FunctionPowerStatement.Idcard),

    P2(FunctionPowerStatement.FarIr, FunctionPowerStatement.Barcode, FunctionPowerStatement.FingerPrint, FunctionPowerStatement.Lf,
            FunctionPowerStatement.HfB),

    P3(FunctionPowerStatement.FingerPrint, FunctionPowerStatement.Barcode, FunctionPowerStatement.FarIr, FunctionPowerStatement.Lf,
            FunctionPowerStatement.Uhf, FunctionPowerStatement.HfB, FunctionPowerStatement.Idcard),

    P4(FunctionPowerStatement.Lf, FunctionPowerStatement.Barcode, FunctionPowerStatement.FarIr, FunctionPowerStatement.FingerPrint,
            FunctionPowerStatement.Uhf, FunctionPowerStatement.Idcard),

    P5(FunctionPowerStatement.Uhf, FunctionPowerStatement.Barcode, FunctionPowerStatement.FingerPrint, FunctionPowerStatement.Lf,
            FunctionPowerStatement.HfB),

    P6(FunctionPowerStatement.Idcard, FunctionPowerStatement.Barcode, FunctionPowerStatement.FingerPrint, FunctionPowerStatement.Lf,
            FunctionPowerStatement.HfB);

    private final FunctionPowerStatement function;
    /**
     * Holds the functions marked true against function, that is, the functions allowed to be
     * powered together with it.
     */
    private final FunctionPowerStatement[] conflictingFunctions;
    public static final Map<FunctionPowerStatement, Map<FunctionPowerStatement, Boolean>> conflictTable;

    static {
        HashMap<FunctionPowerStatement, Map<FunctionPowerStatement, Boolean>> 冲突配置;
        冲突配置 = new HashMap<FunctionPowerStatement, Map<FunctionPowerStatement, Boolean>>();
        // Every function first gets a full row of false, including its own entry. Any pair that no
        // constant lists therefore stays a clash; for example, no constant pairs Lf with HfB, so
        // they exclude each other.
        for (FunctionPowerStatement function : FunctionPowerStatement.values()) {
            HashMap<FunctionPowerStatement, Boolean> map = new HashMap<FunctionPowerStatement, Boolean>();
            for (FunctionPowerStatement e : FunctionPowerStatement.values()) {
                map.put(e, false);
            }
            冲突配置.put(function, map);
        }
        // The enum constants are built before this static block runs, so values() already yields
        // all six entries here.
        for (ConflictTable 并行项 : ConflictTable.values()) {
            FunctionPowerStatement 功能配置 = 并行项.function;
            FunctionPowerStatement[] 可并行配置数组 = 并行项.conflictingFunctions;
            for (int i = 0; i < 可并行配置数组.length; i++) {
                冲突配置.get(功能配置).put(可并行配置数组[i], true);
                // Writing both directions keeps the table symmetric. For example, P2 lists Barcode
                // for FarIr, so Barcode's row also gets FarIr set to true.
                冲突配置.get(可并行配置数组[i]).put(功能配置, true);
            }
        }
        for (FunctionPowerStatement function : FunctionPowerStatement.values()) {
            // Rows are wrapped only after every constant has been applied, because the loop above
            // writes into them.
            冲突配置.put(function, Collections.unmodifiableMap(冲突配置.get(function)));
        }
        conflictTable = Collections.unmodifiableMap(冲突配置);
    }

    ConflictTable(FunctionPowerStatement functionPowerStatement, FunctionPowerStatement... fs) {
        function = functionPowerStatement;
        conflictingFunctions = fs;
    }

    /**
     * Returns the same unmodifiable map that was built at class load.
     */
    public final static synchronized Map<FunctionPowerStatement, Map<FunctionPowerStatement, Boolean>> getConflictTable() {
        return conflictTable;
    }
}

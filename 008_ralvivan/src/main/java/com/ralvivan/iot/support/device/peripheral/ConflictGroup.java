/*
 * Builds a fixed, read-only table saying which pairs of FunctionStatement values may be active
 * together. Each constant names one function and the functions allowed alongside it. The static
 * block starts with every pair marked false, meaning exclusive, then marks each listed pair true
 * in both directions. FunctionStatement.findConflicts reads this table.
 */
package com.ralvivan.iot.support.device.peripheral;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

enum ConflictGroup {
    /**
     * Example: P1 makes Barcode and HfB compatible both ways, while Barcode paired with
     * FingerPrint stays false because no group lists that pair.
     */
    P1(FunctionStatement.Barcode, FunctionStatement.HfB),
    P2(FunctionStatement.BarcodeOf2100,
            FunctionStatement.FarIr, FunctionStatement.Uhf,
            FunctionStatement.LaserRanging, FunctionStatement.Idcard,FunctionStatement.Lf, FunctionStatement.SamCard,
            FunctionStatement.LaserIrMeter,
            FunctionStatement.HfB),
    P3(FunctionStatement.FarIr, FunctionStatement.HfB),
    P4(FunctionStatement.Uhf, FunctionStatement.HfB),
    P5(FunctionStatement.LaserRanging, FunctionStatement.HfB),
    P6(FunctionStatement.Idcard, FunctionStatement.HfB),
    P7(FunctionStatement.Lf, FunctionStatement.HfB),
    P8(FunctionStatement.SamCard, FunctionStatement.HfB),
    P9(FunctionStatement.LaserIrMeter, FunctionStatement.HfB),
    ;


    private ConflictGroup(
            FunctionStatement functionPowerStatement,
            FunctionStatement... functionPowerStatements) {
        this.statement = functionPowerStatement;
        this.parallelStatements = functionPowerStatements;
    }

    private final FunctionStatement statement;
    private final FunctionStatement[] parallelStatements;

    public final static synchronized Map<FunctionStatement, Map<FunctionStatement, Boolean>> getConflictMatrix() {
        return conflictMatrix;
    }

    private final static Map<FunctionStatement, Map<FunctionStatement, Boolean>> conflictMatrix;

    static {
        final HashMap<FunctionStatement, Map<FunctionStatement, Boolean>> 冲突配置 = new HashMap<FunctionStatement, Map<FunctionStatement, Boolean>>();

        // 构建初始的矩阵，全部配置为互斥
        for (FunctionStatement f : FunctionStatement.values()) {
            final HashMap<FunctionStatement, Boolean> map = new HashMap<FunctionStatement, Boolean>();
            for (FunctionStatement e : FunctionStatement.values()) {
                // Diagonal entries start false as well, and no group lists a function with itself,
                // so every function counts as exclusive with itself.
                map.put(e, false);
            }
            冲突配置.put(f, map);
        }

        for (ConflictGroup 并行项 : ConflictGroup.values()) {
            final FunctionStatement 功能配置 = 并行项.statement;
            final FunctionStatement[] 可并行配置数组 = 并行项.parallelStatements;
            for (int i = 0; i < 可并行配置数组.length; i++) {
                冲突配置.get(功能配置).put(可并行配置数组[i], true);
                // The write is symmetric, so listing a pair in one group is enough; for example,
                // P2 alone makes BarcodeOf2100 and Uhf compatible.
                冲突配置.get(可并行配置数组[i]).put(功能配置, true);
            }
        }

        // 循环结束后，可以认为冲突配置已经被填好

        for (FunctionStatement function : FunctionStatement.values()) {
            // Inner maps are wrapped read-only before the outer map is, so neither level can
            // change after class initialization.
            冲突配置.put(function, Collections.unmodifiableMap(冲突配置.get(function)));
        }

        conflictMatrix=Collections.unmodifiableMap(冲突配置);
    }
}

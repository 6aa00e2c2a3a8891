/*
 * Builds a fixed, symmetric table of which function locks may be held at the same time. Each
 * constant names an owner lock and the locks it may run alongside. The static block starts with
 * every pair in conflict, marks each listed pair as allowed in both directions, and then freezes
 * the result. FunctionLock.findConflicts reads this table to decide what blocks an acquisition.
 */
package com.ralvivan.iot.support.handle2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

enum FunctionConflictTable {



    P1(FunctionLock.Barcode, FunctionLock.Uhf, FunctionLock.Idcard, FunctionLock.SecurityUnit, FunctionLock.Lf, FunctionLock.InfraredThermometer),
    P2(FunctionLock.BarcodeOf6603, FunctionLock.Uhf, FunctionLock.Idcard, FunctionLock.SecurityUnit, FunctionLock.Lf, FunctionLock.InfraredThermometer),

    P3(FunctionLock.Lf, FunctionLock.Barcode, FunctionLock.BarcodeOf6603, FunctionLock.Uhf, FunctionLock.Idcard),
    P5(FunctionLock.Uhf, FunctionLock.Barcode, FunctionLock.SecurityUnit, FunctionLock.Lf),
    P6(FunctionLock.SecurityUnit, FunctionLock.Barcode, FunctionLock.Uhf),
    P7(FunctionLock.Idcard, FunctionLock.Barcode, FunctionLock.SecurityUnit, FunctionLock.Lf, FunctionLock.InfraredThermometer),
    P8(FunctionLock.InfraredThermometer, FunctionLock.Barcode, FunctionLock.Uhf,FunctionLock.BarcodeOf6603);

    private final FunctionLock owner;
    private final FunctionLock[] parallelPartners;

    private FunctionConflictTable(FunctionLock owner, FunctionLock... partners) {
        this.owner = owner;
        this.parallelPartners = partners;
    }

    private static final Map<FunctionLock, Map<FunctionLock, Boolean>> conflictMatrix;

    static {
        final Map<FunctionLock, Map<FunctionLock, Boolean>> 冲突配置;
        // 初始化冲突数据为:双方互相冲突
        {
            // Every lock gets a row with an entry for every lock, so a lookup of any pair finds a
            // value. No row lists its owner as a partner, so each lock stays in conflict with
            // itself.
            冲突配置 = new HashMap<FunctionLock, Map<FunctionLock, Boolean>>();
            for (FunctionLock functionKey : FunctionLock.values()) {
                HashMap<FunctionLock, Boolean> map = new HashMap<FunctionLock, Boolean>();
                for (FunctionLock other : FunctionLock.values()) {
                    map.put(other, false);
                }
                冲突配置.put(functionKey, map);
            }
        }
        // 指定存在可并行次数的为:双方可并行
        {
            for (FunctionConflictTable 并行项 : FunctionConflictTable.values()) {
                final FunctionLock 功能配置 = 并行项.owner;
                final FunctionLock[] 可并行配置数组 = 并行项.parallelPartners;
                for (int i = 0; i < 可并行配置数组.length; i++) {
                    // Both directions are written because the conflict check reads only the
                    // requesting lock's row. Uhf and Idcard each pair with Barcode and Lf but
                    // never with each other, so their entries stay false and they block one
                    // another.
                    冲突配置.get(功能配置).put(可并行配置数组[i], true);
                    冲突配置.get(可并行配置数组[i]).put(功能配置, true);
                }
            }
        }

        for (FunctionLock function : FunctionLock.values()) {
            冲突配置.put(function, Collections.unmodifiableMap(冲突配置.get(function)));
        }
        conflictMatrix = Collections.unmodifiableMap(冲突配置);
    }

    public static final synchronized Map<FunctionLock, Map<FunctionLock, Boolean>> getConflictMatrix() {

        return conflictMatrix;
    }
}

/*
 * Builds a fixed table of which power functions may run together. Each constant names a function
 * and the functions that can run in parallel with it. The static block starts every pair at false,
 * then sets both directions to true for each listed pair, so the relation is symmetric. Pairs
 * never listed stay false, which means they conflict.
 */
package com.ralvivan.iot.support.handle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

enum ParallelConflicts {
    P1(PowerFunction.Barcode, PowerFunction.Lf_Inner, PowerFunction.LF_Outer, PowerFunction.Uhf, PowerFunction.FarIr, PowerFunction.FingerPrint,PowerFunction.Idcard),
    P2(PowerFunction.Barcode_N6603, PowerFunction.Lf_Inner, PowerFunction.LF_Outer, PowerFunction.Uhf, PowerFunction.FarIr, PowerFunction.FingerPrint,PowerFunction.Idcard),
    P3(PowerFunction.Lf_Inner, PowerFunction.Uhf, PowerFunction.FarIr, PowerFunction.FingerPrint,PowerFunction.Idcard),
    P4(PowerFunction.LF_Outer),
    P5(PowerFunction.Uhf, PowerFunction.FingerPrint),
    P6(PowerFunction.FarIr),
    P7(PowerFunction.FingerPrint),
    P8(PowerFunction.Idcard,PowerFunction.FingerPrint)
    ;

    private final PowerFunction function;
    private final PowerFunction[] parallelFunctions;

    private ParallelConflicts(PowerFunction functionPowerStatement, PowerFunction... fs) {
        function = functionPowerStatement;
        parallelFunctions = fs;
    }

    /**
     * Outer key is the function being requested; the inner map gives true for each function it may
     * run alongside.
     */
    private static final Map<PowerFunction, Map<PowerFunction, Boolean>> conflictMap;

    static {
        HashMap<PowerFunction, Map<PowerFunction, Boolean>> 冲突配置 = new HashMap<PowerFunction, Map<PowerFunction, Boolean>>();
        //初始化收集表，先设定一切冲突
        for (PowerFunction f : PowerFunction.values()) {
            HashMap<PowerFunction, Boolean> map = new HashMap<PowerFunction, Boolean>();
            for (PowerFunction e : PowerFunction.values()) {
                map.put(e, false);
            }
            冲突配置.put(f, map);
        }

        //建立了收集表
        for (ParallelConflicts 并行项 : ParallelConflicts.values()) {
            PowerFunction 功能配置 = 并行项.function;
            PowerFunction[] 可并行配置数组 = 并行项.parallelFunctions;
            for (int i = 0; i < 可并行配置数组.length; i++) {
                // Both directions are written. Example: P5 lists Uhf with FingerPrint, so
                // [Uhf][FingerPrint] and [FingerPrint][Uhf] become true, while [Uhf][LF_Outer]
                // stays false because no constant lists that pair.
                冲突配置.get(功能配置).put(可并行配置数组[i], true);
                冲突配置.get(可并行配置数组[i]).put(功能配置, true);
            }
        }

        //收集表写入完成，设置现有配置禁止进一步更改
        for (PowerFunction function : PowerFunction.values()) {
            // Inner rows are wrapped before the outer map, so neither level can be modified after
            // class initialization. No constant lists a function with itself, so every self-pair
            // stays false.
            冲突配置.put(function, Collections.unmodifiableMap(冲突配置.get(function)));
        }
        conflictMap = Collections.unmodifiableMap(冲突配置);
    }

    public static final synchronized Map<PowerFunction, Map<PowerFunction, Boolean>> getConflictMap() {
        return conflictMap;
    }
}

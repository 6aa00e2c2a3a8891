/*
 * Builds a read-only compatibility matrix over every PowerFunction pair: true means the two
 * functions may be powered together, and false means they exclude each other. Each constant names
 * one function and the functions it may coexist with. The static block applies those lists
 * symmetrically over an all-false default. PowerFunction.findConflicts reads one row of this
 * table.
 */
package com.ralvivan.iot.support.f.pin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

enum FunctionConflictConfig {
    P1(PowerFunction.Barcode, PowerFunction.Lf, PowerFunction.Uhf_Inner, PowerFunction.FingerPrint),
    P3(PowerFunction.FingerPrint, PowerFunction.Barcode, PowerFunction.Lf, PowerFunction.Uhf_Inner),
    P4(PowerFunction.Lf, PowerFunction.Barcode, PowerFunction.FingerPrint),

    P5(PowerFunction.Uhf_Inner, PowerFunction.Barcode, PowerFunction.FingerPrint);

    private final PowerFunction function;
    private final PowerFunction[] conflicts;

    private static final Map<PowerFunction, Map<PowerFunction, Boolean>> CONFLICT_TABLE;
// 冲突配置列表
    static {
        // 在初始情况下每个功能都与其它功能不兼容
        HashMap<PowerFunction, Map<PowerFunction, Boolean>> 冲突配置 = new HashMap<PowerFunction, Map<PowerFunction, Boolean>>();
        // Every pair starts as false, including a function paired with itself, so only the pairs
        // named by the constants become compatible.
        for (PowerFunction function : PowerFunction.values()) {
            HashMap<PowerFunction, Boolean> 有效配置项 = new HashMap<PowerFunction, Boolean>();
            for (PowerFunction 需要被配置的项 : PowerFunction.values()) {
                有效配置项.put(需要被配置的项, false);
            }
            冲突配置.put(function, 有效配置项);
        }

        // 把每一项可共存的项都标识为共存状态
        for (FunctionConflictConfig 并行项 : values()) {
            PowerFunction 功能配置 = 并行项.function;
            PowerFunction[] 可并行配置数组 = 并行项.conflicts;
            for (int i = 0; i < 可并行配置数组.length; i++) {
                冲突配置.get(功能配置).put(可并行配置数组[i], true);
                // Marked both ways, so P4 listing Barcode also makes Barcode compatible with Lf.
                // With the current lists, only Lf with Uhf_Inner, and each function with itself,
                // remain false.
                冲突配置.get(可并行配置数组[i]).put(功能配置, true);
            }
        }

        // 把map表都修改为不可再更改的状态
        for (PowerFunction function : PowerFunction.values()) {
            冲突配置.put(function, Collections.unmodifiableMap(冲突配置.get(function)));
        }
        CONFLICT_TABLE = Collections.unmodifiableMap(冲突配置);
    }

    private FunctionConflictConfig(PowerFunction function, PowerFunction... conflicts) {
        this.function = function;
        this.conflicts = conflicts;
    }

    public final synchronized static Map<PowerFunction, Map<PowerFunction, Boolean>> getConflictTable() {
        return CONFLICT_TABLE;
    }

}

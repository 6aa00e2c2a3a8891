/*
 * Builds a symmetric compatibility table for the power statements. Every pair starts as false;
 * each constant then marks its own statement and each statement listed after it as able to run
 * together, in both directions. The finished table is wrapped read-only. FunctionPowerStatement
 * reads one row of it to find which locked statements block a new claim.
 */
package com.ralvivan.iot.support.f.peripheral;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

enum FunctionConflict {

    /**
     * With no companions listed, Barcode stays false against every statement, so any locked
     * statement blocks it.
     */
    P1(FunctionPowerStatement.Barcode),

    /**
     * Example: P2 marks FarIr and BarcodeOfSe4710 true both ways; P10 later sets the same pair
     * again, which changes nothing.
     */
    P2(FunctionPowerStatement.FarIr, FunctionPowerStatement.BarcodeOfSe4710, FunctionPowerStatement.BarcodeOfHoneywellN6603),

    P3(FunctionPowerStatement.FingerPrint, FunctionPowerStatement.BarcodeOfSe4710, FunctionPowerStatement.BarcodeOfHoneywellN6603),

    P4(FunctionPowerStatement.Lf, FunctionPowerStatement.BarcodeOfSe4710, FunctionPowerStatement.BarcodeOfHoneywellN6603),

    P5(FunctionPowerStatement.Printer, FunctionPowerStatement.BarcodeOfSe4710, FunctionPowerStatement.BarcodeOfHoneywellN6603),

    P6(FunctionPowerStatement.UhfInner, FunctionPowerStatement.BarcodeOfSe4710, FunctionPowerStatement.BarcodeOfHoneywellN6603),

    P7(FunctionPowerStatement.UhfOuter, FunctionPowerStatement.BarcodeOfSe4710, FunctionPowerStatement.BarcodeOfHoneywellN6603),

    P8(FunctionPowerStatement.Rs485, FunctionPowerStatement.BarcodeOfSe4710, FunctionPowerStatement.BarcodeOfHoneywellN6603),

    P9(FunctionPowerStatement.InfraredThermometer, FunctionPowerStatement.BarcodeOfSe4710, FunctionPowerStatement.BarcodeOfHoneywellN6603),

    // 扫描二维码SE4710
    P10(FunctionPowerStatement.BarcodeOfSe4710, FunctionPowerStatement.FarIr, FunctionPowerStatement.FingerPrint, FunctionPowerStatement.Lf, FunctionPowerStatement.Printer, FunctionPowerStatement.UhfInner, FunctionPowerStatement.UhfOuter, FunctionPowerStatement.Rs485, FunctionPowerStatement.InfraredThermometer),
    // 扫描二维码n6603
    P11(FunctionPowerStatement.BarcodeOfHoneywellN6603, FunctionPowerStatement.FarIr, FunctionPowerStatement.FingerPrint, FunctionPowerStatement.Lf, FunctionPowerStatement.Printer, FunctionPowerStatement.UhfInner, FunctionPowerStatement.UhfOuter, FunctionPowerStatement.Rs485, FunctionPowerStatement.InfraredThermometer);

    private final FunctionPowerStatement powerStatement;
    private final FunctionPowerStatement[] compatibleStatements;

    FunctionConflict(FunctionPowerStatement functionPowerStatement, FunctionPowerStatement... fs) {
        powerStatement = functionPowerStatement;
        compatibleStatements = fs;
    }

    /**
     * Outer and inner maps are unmodifiable views over HashMaps filled once in the static block.
     */
    final static public Map<FunctionPowerStatement, Map<FunctionPowerStatement, Boolean>> conflictMap;

    // 默认所有功能互相冲突，再按并行项把可并行的功能两两标记为true
    static {

        final HashMap<FunctionPowerStatement, Map<FunctionPowerStatement, Boolean>> 冲突配置 = new HashMap<>();

        for (FunctionPowerStatement f : FunctionPowerStatement.values()) {
            final HashMap<FunctionPowerStatement, Boolean> map = new HashMap<>();
            for (FunctionPowerStatement e : FunctionPowerStatement.values()) {

                map.put(e, false);
            }
            冲突配置.put(f, map);
        }

        // Writes go in both directions, so listing a pair under either constant is enough.
        // BarcodeOfSe4710 and BarcodeOfHoneywellN6603 are never listed together, so they stay
        // conflicting, and no statement is ever marked compatible with itself.
        for (FunctionConflict 并行项 : values()) {

            final FunctionPowerStatement 功能配置 = 并行项.powerStatement;
            final FunctionPowerStatement[] 可并行配置数组 = 并行项.compatibleStatements;
            for (int i = 0; i < 可并行配置数组.length; i++) {
                冲突配置.get(功能配置).put(可并行配置数组[i], true);
                冲突配置.get(可并行配置数组[i]).put(功能配置, true);
            }
        }

        // Each inner row is swapped for a read-only view before the outer map is wrapped, so
        // neither level can be changed through conflictMap.
        for (FunctionPowerStatement function : FunctionPowerStatement.values()) {
            冲突配置.put(function, Collections.unmodifiableMap(冲突配置.get(function)));
        }
        conflictMap = Collections.unmodifiableMap(冲突配置);
    }


    public final synchronized static Map<FunctionPowerStatement, Map<FunctionPowerStatement, Boolean>> getConflictMap() {
        return conflictMap;
    }



}

/*
 * Maps named hardware keys to integer key codes that differ by device model, and maps codes back
 * to keys. Each constant stores one nullable code per model family. getKeycode asks DeviceManager
 * for the running model and picks the matching column. isSupported treats a null code as a key the
 * device lacks. fromKeycode scans the constants in declaration order and returns the first
 * supported one whose code matches.
 */
package com.ralvivan.iot.keycode;

import com.ralvivan.iot.support.device.DeviceManager;

public enum KeyCode {
    /**
     * Arguments follow the constructor's parameter order, one per model column, and null marks a
     * key absent on that model; for example Scan's fourth value, 224, is its 908 code.
     */
    Scan(221, null, null, 224, null, 421, 421, 421, 421, null, null, null),
    Scan_Handle(131, 222, 131, 131, 131, null, 422, null, null, null, null, null),
    F1(131, 222, 131, 131, 131, null, null, null, null, 131, 131, 131),
    F2(132, 221, 132, 132, 132, null, null, null, null, 132, 132, 132),
    F3(158, null, null, null, null, null, null, null, null, null, null, null),
    Rfid(222, null, null, null, null, null, null, null, null, null, null, null),
    ;

    private final Integer code308;
    private final Integer code907;
    private final Integer code917;
    private final Integer code908;
    private final Integer code927;
    private final Integer code907v60;
    private final Integer code908v2;
    private final Integer codeS917Os81Qingdao;
    private final Integer codeS917Os81QingdaoVariant;
    private final Integer codeS917V3Os90;
    private final Integer codeS917V6UpdateOs90;
    private final Integer codeS917V9Os10;


    /**
     * Rows above rely on this parameter order, so reordering or inserting a parameter silently
     * moves codes to a different model.
     */
    KeyCode(
            Integer keycode308,
            Integer keycode907,
            Integer keycode917,
            Integer keycode908,
            Integer keycode927,
            Integer keycode907v60,
            Integer keycode908v2,
            Integer keycodeS917Os81Qingdao,
            Integer keycodeS917Os81Qingdao_HaixinDevice,
            Integer keycodeS917V3Os90,
            Integer keycodeS917V6UpdateOs90,
            Integer keycodeS917V9Os10
    ) {
        code308 = keycode308;
        code907 = keycode907;
        code917 = keycode917;
        code908 = keycode908;
        code927 = keycode927;
        code907v60 = keycode907v60;
        code908v2 = keycode908v2;
        codeS917Os81Qingdao = keycodeS917Os81Qingdao;
        codeS917Os81QingdaoVariant = keycodeS917Os81Qingdao_HaixinDevice;
        codeS917V3Os90 = keycodeS917V3Os90;
        codeS917V6UpdateOs90 = keycodeS917V6UpdateOs90;
        codeS917V9Os10 = keycodeS917V9Os10;
    }

    // The key code depends on the model of the running device; null if the key is absent there.
    public Integer getKeycode() {
        // Some models share a column: 917_B and 917_C read code917, 908_B reads code908, and all
        // three S917_V9_OS10 variants read codeS917V9Os10. A model not listed falls to default, so
        // every key reports unsupported there.
        switch (DeviceManager.getInstance().getModel()) {
            case MODEL_308:
                return code308;
            case MODEL_917:
                return code917;
            case MODEL_907:
                return code907;
            case MODEL_908:
                return code908;
            case MODEL_927:
                return code927;
            case MODEL_907_V60:
                return code907v60;
            case MODEL_908_V2:
                return code908v2;
            case MODEL_S917_V9_OS10:
                return codeS917V9Os10;
            case MODEL_S917_V9_OS10_B:
                return codeS917V9Os10;
            case MODEL_917_C:
                return code917;
            case MODEL_917_B:
                return code917;
            case MODEL_908_B:
                return code908;
            case MODEL_S917_OS81_QINGDAO:
                return codeS917Os81Qingdao;
            case MODEL_S917_OS81_QINGDAO_VARIANT:
                return codeS917Os81QingdaoVariant;
            case MODEL_S917_V3_OS90:
                return codeS917V3Os90;
            case MODEL_S917_V6_UPDATE_OS90:
                return codeS917V6UpdateOs90;
            case MODEL_S917_V9_OS10_C:
                return codeS917V9Os10;
            default:
                return null;
        }
    }

    public boolean isSupported() {
        return getKeycode() != null;
    }

    /**
     * The first match in declaration order wins; on MODEL_308 both Scan_Handle and F1 hold 131, so
     * fromKeycode(131) returns Scan_Handle. Returns null when no supported key matches.
     */
    public static KeyCode fromKeycode(int keycode) {
        for (KeyCode keyCode : KeyCode.values()) {
            // Checking isSupported first keeps the comparison from unboxing a null Integer, which
            // would throw NullPointerException.
            if (
                    keyCode.isSupported()
                            && keyCode.getKeycode() == keycode
                    ) {
                return keyCode;
            }
        }
        return null;
    }


}

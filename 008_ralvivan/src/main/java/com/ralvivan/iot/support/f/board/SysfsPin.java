/*
 * Names the board's sysfs control files and wraps each one in a PinControl.Pin.Handle built once,
 * when the enum loads. Every read, write and power switch goes through that handle, and
 * SysfsPowerPin wraps these constants and uses the short path to name its counters.
 */
package com.ralvivan.iot.support.f.board;

import com.ralvivan.iot.support.control.PinControl;

public enum SysfsPin implements PinControl.Pin {
    scan_in_en("/sys/", "class/senter_ctrl/SCAN_IN_EN/value"),

    scan_trig("/sys/", "class/senter_ctrl/SCAN_TRIG/value"),

    ldo_fb_en("/sys/", "class/senter_ctrl/LDO_FB_EN/value"),

    switch_05a_en3("/sys/", "class/senter_ctrl/SWITCH_0.5A_EN3/value"),


    usb_dcdc_15a_en("/sys/", "class/senter_ctrl/USB_DCDC_1.5A_EN/value"),
    ;

    private static final String BASE_PATH = "/sys/";
    private final String shortPath;

    private final PinControl.Pin.Handle pinHandle;

    private SysfsPin(String path, String shortName) {
        // The short path is kept on its own because SysfsPowerPin builds counter names from it,
        // e.g. "pin_class/senter_ctrl/LDO_FB_EN/value" for ldo_fb_en.
        shortPath = shortName;
        pinHandle = PinControl.Pin.Handle.create( path,  shortName);
    }

    @Override
    public String getValue() {
        return pinHandle.getValue();
    }

    public String getShortPath() {
        return shortPath;
    }

    public void powerOn() {
        pinHandle.setEnabled(true);
    }

    public void powerOff() {
        pinHandle.setEnabled(false);
    }

    public void setValue(String content) {
        pinHandle.setValue(content);
    }


}

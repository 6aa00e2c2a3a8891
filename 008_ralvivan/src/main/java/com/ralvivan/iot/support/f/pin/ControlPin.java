/*
 * Names five control nodes under /sys and gives each one a Node built from the root and its
 * relative path, so callers can read, write or switch a pin by constant. readValue, powerOn,
 * powerOff and setValue forward to that Node, and getShortPath returns the relative path.
 */
package com.ralvivan.iot.support.f.pin;

import com.ralvivan.iot.support.control.PinControl;

/**
 * <b>Description:</b>枚举PIN的节点名称<br>
 *
 */
public enum ControlPin implements PinControl.Pin {

    // chip node
    scan_in_en("/sys/", "class/senter_ctrl/SCAN_IN_EN/value"),

    scan_trig("/sys/", "class/senter_ctrl/SCAN_TRIG/value"),

    ldo_fb_en("/sys/", "class/senter_ctrl/LDO_FB_EN/value"),

    switch_05a_en3("/sys/", "class/senter_ctrl/SWITCH_0.5A_EN3/value"),

    usb_dcdc_15a_en("/sys/", "class/senter_ctrl/USB_DCDC_1.5A_EN/value");


    private static final String SYS_ROOT = "/sys/";

    private final String nodeName;

    private final PinControl.Pin.Node node;

    private ControlPin(String path, String shortName) {
        this.nodeName = shortName;
        // The node is created once per constant during enum initialization and reused by every
        // later call.
        this.node = PinControl.Pin.Node.create(path, shortName);
    }

    @Override
    public String readValue() {
        return node.readValue();
    }

    public String getShortPath() {
        return nodeName;
    }

    public void powerOn() {

        this.node.setEnabled(true);
    }

    public void powerOff() {

        this.node.setEnabled(false);
    }

    public void setValue(String content) {
        node.write(content);
    }

}

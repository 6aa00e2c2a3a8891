/*
 * Names the control nodes under /sys/ and maps each one to a SysfsNode built from the root and a
 * relative name. powerOn and powerOff write true or false to that node, and getValue reads through
 * the same node.
 */
package com.ralvivan.iot.support.handle2;

import com.ralvivan.iot.support.control.PinControl;

public enum SysfsPin implements PinControl.Pin {
    uartscanner_on("/sys/", "uartscanner_ctrl/uartscanner_on"),
    uartscanner_trig("/sys/", "uartscanner_ctrl/uartscanner_trig"),
    encrypt_on("/sys/", "encrypt_ctrl/encrypt_on"),
    encrypt_rst("/sys/", "encrypt_ctrl/encrypt_rst"),
    cgp_cg1("/sys/", "cgp_ctrl/cgp_cg1"),
    cgp_cg2("/sys/", "cgp_ctrl/cgp_cg2"),
    cgp_cg3("/sys/", "cgp_ctrl/cgp_cg3"),
    cgp_cg4("/sys/", "cgp_ctrl/cgp_cg4"),
    cgp_on("/sys/", "cgp_ctrl/cgp_on"),
    cgp_switch_vbat("/sys/", "cgp_ctrl/cgp_switch_vbat"),
    cgp_uart_switch("/sys/", "cgp_ctrl/cgp_uart_switch"),
    cgp_usb_switch("/sys/", "cgp_ctrl/cgp_usb_switch"),
    cgp_vbus_5v("/sys/", "cgp_ctrl/cgp_vbus_5v");

    private final static String SYS_ROOT = "/sys/";
    private final PinControl.Pin.SysfsNode sysfsPin;
    private final String shortName;

    /**
     * The relative name also serves as shortName; for example, cgp_on gets "cgp_ctrl/cgp_on",
     * which PowerPin uses in counter keys and log lines.
     */
    SysfsPin(String path, String shortName) {
        this.shortName = shortName;
        sysfsPin = PinControl.Pin.SysfsNode.create(path, shortName);
    }

    @Override
    public String getValue() {
        return sysfsPin.getValue();
    }

    public String getShortName() {
        return shortName;
    }

    public void powerOn() {
        sysfsPin.setValue(true);
    }

    public void powerOff() {
        sysfsPin.setValue(false);
    }
}

/*
 * Names each board control pin by a short path and turns it on or off through a PinControl node
 * built from a root directory plus that path. Most pins sit under "/sys/"; bb_5v_on passes an
 * empty root and its full path instead.
 */
package com.ralvivan.iot.support.device.peripheral;

import com.ralvivan.iot.support.control.PinControl;

public enum GpioPin implements PinControl.Pin {
    encrypt_on("encrypt_ctrl/encrypt_on"),
    bb_ctrl_on("bb_ctrl/bb_ctrl_on"),
    gpio_bb2("bb_ctrl/gpio_bb2"),
    gpio_bb3("bb_ctrl/gpio_bb3"),
    switch_vbat("bb_ctrl/switch_vbat"),
    rfid_on("rfid_ctrl/rfid_on"),
    /**
     * With an empty root the full path serves as the short name, so getShortName returns the whole
     * path for this pin.
     */
    bb_5v_on("", "/d/debug_control/bb_5v_on"),

    ;
    private static final String ROOT_PATH = "/sys/";
    private final PinControl.Pin.Node control;

    private final String shortName;

    GpioPin(String shortName) {
        this(ROOT_PATH, shortName);
    }

    GpioPin(String rootPath, String shortName) {
        this.shortName = shortName;
        // Node.of takes the root and short name and returns the node whose path getPath reports
        // and which set writes.
        this.control = PinControl.Pin.Node.of(rootPath, shortName);
    }

    @Override
    public String getPath() {
        return control.getPath();
    }

    public String getShortName() {
        return shortName;
    }

    public void powerOn() {
        control.set(true);
    }

    public void powerOff() {
        control.set(false);
    }
}

/*
 * Maps each named board pin to a file under /sys/ and reads or writes it through a SysfsNode. The
 * node is built once per constant when the enum initializes and is then reused, so every
 * CountedPin wrapping the same pin writes the same node. enable and disable set the node to true
 * or false, and writeValue passes a raw string.
 */
package com.ralvivan.iot.support.function.power;

import com.ralvivan.iot.support.control.PinControl;

public enum SysfsPin implements PinControl.Pin {
    gpio_bb2("class/senter_ctrl/GPIO_BB2/value"),
    gpio_bb3("class/senter_ctrl/GPIO_BB3/value"),
    gpio_fb2("class/senter_ctrl/GPIO_FB2/value"),
    gpio_fb3("class/senter_ctrl/GPIO_FB3/value"),
    gpio_ir2("class/senter_ctrl/GPIO_IR2/value"),
    gpio_ir3("class/senter_ctrl/GPIO_IR3/value"),
    scan_in_en("class/senter_ctrl/SCAN_IN_EN/value"),
    scan_trig("class/senter_ctrl/SCAN_TRIG/value"),

    ldo_ir_en("class/senter_ctrl/LDO_IR_EN/value"),
    ldo_fb_en("class/senter_ctrl/LDO_FB_EN/value"),
    switch_vbat_15a_en("class/senter_ctrl/SWITCH_VBAT_1.5A_EN/value"),
    usb_dcdc_25a_en("class/senter_ctrl/USB_DCDC_2.5A_EN/value"),
    ldo_bb_en("class/senter_ctrl/LDO_BB_EN/value"),

    uart_sel1_en("class/senter_ctrl/UART_SEL1_EN/value"),

    /**
     * These three sit under an I2C device directory instead of class/senter_ctrl, but are still
     * joined to the same /sys/ root.
     */
    stm8_enable("bus/i2c/devices/5-0030/stm8_enable"),
    stm8_road_select("bus/i2c/devices/5-0030/stm8_road_select"),
    stm8_baud_value("bus/i2c/devices/5-0030/stm8_baud_value");


    private static final String sysfsRoot = "/sys/";
    private final String relativePath;
    private final SysfsNode entry;

    private SysfsPin(String path) {
        relativePath = path;
        entry = SysfsNode.create(sysfsRoot, path);
    }

    @Override
    public String getPath() {
        return entry.getPath();
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void enable() {
        entry.setValue(true);
    }

    public void disable() {
        entry.setValue(false);
    }

    public void writeValue(String value) {
        entry.writeValue(value);
    }
}

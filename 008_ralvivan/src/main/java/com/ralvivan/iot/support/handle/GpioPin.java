/*
 * Names each controllable sysfs node and wraps it in a SysfsNode built from a root directory and a
 * path below it. Callers switch a node on or off by its constant. Every constant uses the same
 * "/sys/" root, and PowerPin wraps these constants and adds use counting on top.
 */
package com.ralvivan.iot.support.handle;

import com.ralvivan.iot.support.control.PinControl;

public enum GpioPin implements PinControl.Pin {
    senter_gpio_3p3_en("/sys/", "senter_ctrl/senter_gpio_3p3_en"),
    senter_gpio_135("/sys/", "senter_ctrl/senter_gpio_135"),
    senter_gpio_22("/sys/", "senter_ctrl/senter_gpio_22"),
    senter_gpio_136("/sys/", "senter_ctrl/senter_gpio_136"),
    senter_gpio_23("/sys/", "senter_ctrl/senter_gpio_23"),
    senter_vcc_3p3_en("/sys/", "senter_ctrl/senter_vcc_3p3_en"),
    senter_gps_en("/sys/", "senter_ctrl/senter_gps_en"),
    xt_uart_start("/sys/", "bus/i2c/devices/5-0018/xt_uart_start"),
    xt_scan_3v3_en("/sys/", "bus/i2c/devices/5-0018/xt_scan_3v3_en"),
    senter_vbatt_en("/sys/", "senter_ctrl/senter_vbatt_en"),
    senter_dc_in_en("/sys/", "senter_ctrl/senter_dc_in_en"),
    enable_lf("/sys/", "bus/i2c/devices/5-0030/enable"),
    enable_lf_v11("/sys/", "senter_ctrl/senter_lf_en");

    private static final String SYS_ROOT = "/sys/";
    private final String relativePath;
    private final SysfsNode pinHandle;

    /**
     * The second argument is kept as the short name that PowerPin uses in its log lines and
     * counter keys. The node itself is created once per constant here.
     */
    GpioPin(String path, String shortName) {
        this.relativePath = shortName;
        this.pinHandle = SysfsNode.of(path, shortName);
    }

    @Override
    public String getPath() {
        return pinHandle.getPath();
    }

    public String getShortName() {
        return relativePath;
    }

    public void powerOn() {
        pinHandle.setEnabled(true);
    }

    public void powerOff() {
        pinHandle.setEnabled(false);
    }

}

/*
 * Maps each hardware switch line to a node in one shared sysfs directory and lets callers read its
 * path or turn the line on and off; each constant wraps one SysfsNode built once, and setEnabled
 * logs before it writes through that node.
 */
package com.ralvivan.iot.support.device.st917;

import com.ralvivan.iot.support.control.PinControl;
import com.ralvivan.iot.support.shell.Logger;

/**
 * 所有原始Gpio管脚配置枚举
 */
enum GpioPin implements PinControl.Pin, PinControl.Pin.Switch {
    XT_DC_IN_EN("/sys/devices/soc.0/xt_dev.68/", "xt_dc_in_en"),
    XT_GPIO_112("/sys/devices/soc.0/xt_dev.68/", "xt_gpio_112"),
    XT_GPIO_114("/sys/devices/soc.0/xt_dev.68/", "xt_gpio_114"),
    XT_GPIO_118("/sys/devices/soc.0/xt_dev.68/", "xt_gpio_118"),
    XT_GPIO_119("/sys/devices/soc.0/xt_dev.68/", "xt_gpio_119"),
    XT_GPIO_49("/sys/devices/soc.0/xt_dev.68/", "xt_gpio_49"),
    XT_LF_EN("/sys/devices/soc.0/xt_dev.68/", "xt_lf_en"),
    XT_UART1_START("/sys/devices/soc.0/xt_dev.68/", "xt_uart1_start"),
    XT_VBAT_OUT_EN("/sys/devices/soc.0/xt_dev.68/", "xt_vbat_out_en"),
    XT_VCC_3V3_EN("/sys/devices/soc.0/xt_dev.68/", "xt_vcc_3v3_en"),
    XT_SCAN_EN("/sys/devices/soc.0/xt_dev.68/", "xt_scan_en");

    /**
     * Builds the node from the directory and file name given for each constant, so every call on
     * that constant reuses the same node.
     */
    GpioPin(final String dirPath, final String nodeName) {
        sysfsNode = PinControl.Pin.SysfsNode.create(dirPath, nodeName);
    }

    @Override
    synchronized public String getPath() {
        return sysfsNode.getPath();
    }

    /**
     * Locks on the constant, so writes to one line are serialised while different lines can switch
     * at the same time.
     */
    @Override
    synchronized public void setEnabled(boolean enable) {
        // On Android 4.4 the battery output is never switched off
        if (this == XT_VBAT_OUT_EN && !enable && St917SystemControl.isKitKat())
            return;
        if (Logger.isEnabled())
            Logger.verbose(LOG_TAG, "" + getPath() + " enabled:" + enable);
        sysfsNode.setEnabled(enable);
    }

    private static final String LOG_TAG = "Pin8916";
    private final PinControl.Pin.SysfsNode sysfsNode;
}

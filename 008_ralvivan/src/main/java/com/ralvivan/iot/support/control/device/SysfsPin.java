/*
 * Lists the sysfs GPIO value nodes and drives them through PinControl.Pin.Node. Each constant
 * passes the "/sys/" root and a relative node path to Node.create; readValue returns that node's
 * path, and powerOn and powerOff write true or false to it.
 */
package com.ralvivan.iot.support.control.device;

import com.ralvivan.iot.support.control.PinControl;

public enum SysfsPin implements PinControl.Pin {
    senter_gpio_3p3_en("/sys/", "class/senter_gpio/senter_gpio_3p3_en/value"),
    senter_gpio_135("/sys/", "class/senter_gpio/senter_gpio135/value"),
    senter_gpio_22("/sys/", "class/senter_gpio/senter_gpio_22/value"),
    senter_gpio_136("/sys/", "class/senter_gpio/senter_gpio_136/value"),
    senter_gpio_23("/sys/", "class/senter_gpio/senter_gpio_23/value"),
    senter_vcc_3p3_en("/sys/", "class/senter_gpio/senter_vcc_3p3_en/value"),
    xt_uart_start("/sys/", "class/senter_gpio/xt_uart_start/value"),
    xt_scan_3v3_en("/sys/", "class/senter_gpio/xt_scan_3v3_en/value"),
    senter_vbatt_en("/sys/", "class/senter_gpio/senter_vbatt_en/value"),
    senter_dc_in_en("/sys/", "class/senter_gpio/senter_dc_in_en/value"),
    enable_lf_v11("/sys/", "class/senter_gpio/senter_lf_en/value"),
    senter_vcc_uart_en("/sys/", "class/senter_gpio/senter_vcc_uart_en/value"),
    senter_uart_sw("/sys/", "class/senter_gpio/senter_uart_sw/value");
    private static final String ROOT_PATH = "/sys/";
    private final PinControl.Pin.Node control;
    private final String shortName;

    /**
     * The second argument is both the relative node path given to Node.create and the short name,
     * for example "class/senter_gpio/senter_lf_en/value" for enable_lf_v11; PinPower uses it in
     * counter names and log lines.
     */
    SysfsPin(String path, String shortName) {
        this.shortName = shortName;
        this.control = PinControl.Pin.Node.create(path, shortName);
    }

    @Override
    public String readValue() {
        // Returns the node's path rather than the pin's current value; PinPower.isAvailable
        // depends on this to test whether the file exists.
        return control.getPath();
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Writes true to the node; powerOff below writes false.
     */
    public void powerOn() {
        control.setValue(true);
    }

    public void powerOff() {
        control.setValue(false);
    }
}

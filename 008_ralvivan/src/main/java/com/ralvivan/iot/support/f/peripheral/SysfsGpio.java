/*
 * Names each control node under one sysfs device directory and gives every constant read and set
 * operations on it. Each constant builds its SysfsNode once, in its constructor, from the
 * directory and node name. Its read and set are synchronized on that constant, so calls on one pin
 * run one at a time while different pins proceed independently.
 */
package com.ralvivan.iot.support.f.peripheral;

import com.ralvivan.iot.support.control.PinControl;

enum SysfsGpio implements PinControl.Pin, PinControl.Pin.Switch {
    @Deprecated
    xt_gps_3v3_en("/sys/devices/soc.0/xt_dev.68/", "xt_gps_3v3_en"),
    xt_dc_in_en("/sys/devices/soc.0/xt_dev.68/", "xt_dc_in_en"),
    xt_lf_en("/sys/devices/soc.0/xt_dev.68/", "xt_lf_en"),
    xt_rfid_5v_en("/sys/devices/soc.0/xt_dev.68/", "xt_rfid_5v_en"),
    xt_uhf_en("/sys/devices/soc.0/xt_dev.68/", "xt_uhf_en"),
    /**
     * For the reserved entries the constant name and the node name differ: this constant writes
     * the xt_io_3v3_en node.
     */
    xt_reserved_io_3v3_en("/sys/devices/soc.0/xt_dev.68/", "xt_io_3v3_en"),
    xt_reserved_print_io("/sys/devices/soc.0/xt_dev.68/", "xt_print_io"),
    xt_reserved_rfid_io1("/sys/devices/soc.0/xt_dev.68/", "xt_rfid_io1"),
    xt_reserved_rfid_io2("/sys/devices/soc.0/xt_dev.68/", "xt_rfid_io2"),
    xt_scan_en("/sys/devices/soc.0/xt_dev.68/", "xt_scan_en"),
    xt_uart1_start("/sys/devices/soc.0/xt_dev.68/", "xt_uart1_start"),
    xt_uart_a("/sys/devices/soc.0/xt_dev.68/", "xt_uart_a"),
    xt_uart_b("/sys/devices/soc.0/xt_dev.68/", "xt_uart_b")
    ;

    private static final String basePath = "/sys/devices/soc.0/xt_dev.68/";
    private final SysfsNode sysfsNode;


    SysfsGpio(String path, String shortName) {
        sysfsNode = SysfsNode.of(path, shortName);
    }

    @Override
    public synchronized String read() {
        return sysfsNode.read();
    }

    /**
     * Writes through the node built in the constructor; the boolean is passed to SysfsNode as is.
     */
    @Override
    public synchronized void set(boolean enable) {
        sysfsNode.set(enable);
    }
}

/*
 * Fixed serial device node paths; UhfHandle picks ttyHSL1 in built-in mode and ttyHSL0 in the
 * external mode.
 */
package com.ralvivan.iot.support.function.power;

enum SerialPort2 {
    ttyHSL1_InnerUhf_FarIR("/dev/ttyHSL1"),
    ttyHSL0_BB("/dev/ttyHSL0"),
    ttyHSL3_Barcode("/dev/ttyHSL3");

    private final String devicePath;

    public final String getDevicePath() {
        return devicePath;
    }

    private SerialPort2(String devicePath) {
        this.devicePath = devicePath;
    }

}

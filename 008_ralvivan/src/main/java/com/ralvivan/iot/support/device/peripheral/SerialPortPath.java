/*
 * Names four serial device nodes; each constant holds the fixed /dev path that getPath returns.
 */
package com.ralvivan.iot.support.device.peripheral;

enum SerialPortPath {

    ttyMSM0("/dev/ttyMSM0"),
    ttyMSM1("/dev/ttyMSM1"),
    ttyMSM2_Jecket("/dev/ttyMSM2"),
    ttyXRM0_Rfid("/dev/ttyXRM0");

    private final String path;

    public final String getPath() {
        return path;
    }

    SerialPortPath(String path) {
        this.path = path;
    }

}

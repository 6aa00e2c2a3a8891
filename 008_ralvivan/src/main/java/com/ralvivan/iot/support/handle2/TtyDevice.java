/*
 * Fixed serial device paths used by the handles, such as ttyHSL0 for the security unit and ttyHSL1
 * for UHF.
 */
package com.ralvivan.iot.support.handle2;

enum TtyDevice {
    ttyHSL0("/dev/ttyHSL0"),
    ttyHSL1("/dev/ttyHSL1"),
    ttyHSL3("/dev/ttyHSL3");

    private final String path;

    public final String getPath() {
        return path;
    }

    TtyDevice(String path) {
        this.path = path;
    }
}

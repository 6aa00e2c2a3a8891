/*
 * Fixed device-node paths for the serial ports; the handles return ttyHSL3's path as their port
 * name.
 */
package com.ralvivan.iot.support.handle;

enum TtyPort {
    ttyHSL1("/dev/ttyHSL1"),
    ttyHSL2("/dev/ttyHSL2"),
    ttyHSL3("/dev/ttyHSL3");

    private final String path;

    public final String getPath() {
        return path;
    }

    TtyPort(String path) {
        this.path = path;
    }
}

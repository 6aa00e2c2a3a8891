/*
 * Names the four serial device files, each constant holding the fixed /dev path that getDevicePath
 * returns.
 */
package com.ralvivan.iot.support.device.st917;

enum TtysWkPort {
    ttysWK0_BarcodeOnly("/dev/ttysWK0"),
    ttysWK1_FingerPrintOnly("/dev/ttysWK1"),
    ttysWK2_Uhf_FarIr("/dev/ttysWK2"),
    ttysWK3_LfOnly("/dev/ttysWK3");

    TtysWkPort(final String devicePath) {
        this.devicePath = devicePath;
    }

    public String getDevicePath() {
        return devicePath;
    }

    private final String devicePath;
}

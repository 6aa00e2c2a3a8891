/*
 * Fixed device-node paths for the UHF and barcode serial ports, read by UhfHandle and
 * BarcodeScanHandle through getPath.
 */
package com.ralvivan.iot.support.f.board;

/**
 * [/dev/ttyHSL0 ]
 * [/dev/ttyHSL3 ]
 */
enum SysfsSerialPortPath {


    ttyHSL0_Uhf("/dev/ttyHSL0"),
    ttyHSL3_Barcode("/dev/ttyHSL3"),

    ;

    private final String path;

    public final String getPath() {
        return path;
    }

    private SysfsSerialPortPath(String path) {
        this.path = path;
    }


}

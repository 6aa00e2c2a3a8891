/*
 * Fixed device-node paths for the UHF and barcode serial ports, each returned unchanged by
 * getPath.
 */
package com.ralvivan.iot.support.f.pin;

/**
 * [/dev/ttyHSL0 ]
 * [/dev/ttyHSL3 ]
 */
enum SerialPortPath {


  ttyHSL0_Uhf("/dev/ttyHSL0"),
  ttyHSL3_Barcode("/dev/ttyHSL3"),


    ;

  private final String path;

  public final String getPath() {
    return path;
  }

  SerialPortPath(String path) {
    this.path = path;
  }


}

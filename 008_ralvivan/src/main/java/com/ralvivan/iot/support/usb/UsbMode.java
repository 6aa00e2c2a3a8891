/*
 * Reads and writes the mode pin file, with "0" for Auto and "1" for Manual. VbusEn.write requires
 * Manual, and UsbControl switches between the two modes.
 */
package com.ralvivan.iot.support.usb;

import java.io.IOException;

enum UsbMode {
    Auto("0"),
    Manual("1");

    private final String content;

    private UsbMode(String content) {
        this.content = content;
    }


    static void write(UsbMode usbMode) throws IOException {
        PinFile.writePin(UsbPin.mode.readValue(), usbMode.content);
    }

    static UsbMode read() throws IOException {
        final String strMode = PinFile.readPin(UsbPin.mode.readValue());
        // Example: "1\n" trims to "1" and reads as Manual; unknown content throws
        // IllegalStateException.
        if (strMode.trim().equals(Auto.content))
            return Auto;
        else if (strMode.trim().equals(Manual.content))
            return Manual;
        else
            throw new IllegalStateException("usb mode unknown content:" + strMode.trim());
    }
}

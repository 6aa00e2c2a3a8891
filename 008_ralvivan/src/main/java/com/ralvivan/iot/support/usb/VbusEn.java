/*
 * Reads and writes the vbus_en pin file, with "1" for On and "0" for Off. UsbControl reads it for
 * each channel to decide the host mode.
 */
package com.ralvivan.iot.support.usb;

import java.io.IOException;

enum VbusEn {
    Off("0"),
    On("1");

    private final String content;

    private VbusEn(String content) {
        this.content = content;
    }


    static void write(VbusEn usbVbusEn) throws IOException {
        // Reads the mode pin first and refuses to write unless the mode is Manual, so callers must
        // switch UsbMode to Manual beforehand; in that case no vbus value is written.
        if (UsbMode.read() != UsbMode.Manual) {
            throw new IllegalStateException("usb mode must be manual mode");
        }
        PinFile.writePin(UsbPin.vbus_en.readValue(), usbVbusEn.content);
    }

    static VbusEn read() throws IOException {
        final String strVbusEn = PinFile.readPin(UsbPin.vbus_en.readValue());
        if (strVbusEn.trim().equals(On.content))
            return On;
        else if (strVbusEn.trim().equals(Off.content))
            return Off;
        else
            throw new IllegalStateException("usb vbusEn unknown content:" + strVbusEn.trim());
    }
}

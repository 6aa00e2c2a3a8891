/*
 * Reads and writes the dcdc_en pin file as the text "1" for On and "0" for Off, using UsbPin for
 * the path and PinFile for the I/O.
 */
package com.ralvivan.iot.support.usb;

import com.ralvivan.iot.support.shell.LogUtil;

import java.io.IOException;

enum DcdcEn {
    On("1"),
    Off("0");


    private final String content;

    private DcdcEn(String content) {
        this.content = content;
    }

    private static final String TAG = "UsbDcdcEn";
    static void write(DcdcEn usbHost) throws IOException {
        PinFile.writePin(UsbPin.dcdc_en.readValue(), usbHost.content);
    }

    static DcdcEn read() throws IOException {
        final String strHost = PinFile.readPin(UsbPin.dcdc_en.readValue());
        // Content is trimmed first, so "1\n" reads as On; anything else, including an empty read,
        // throws IllegalStateException.
        if (strHost.trim().equals(On.content)) {
            LogUtil.verbose(TAG,"usb dcdc_en :On");
            return On;
        }else if (strHost.trim().equals(Off.content)) {
            LogUtil.verbose(TAG,"usb dcdc_en :Off");
            return Off;
        } else
            throw new IllegalStateException("usb dcdc_en unknown content:" + strHost.trim());
    }
}

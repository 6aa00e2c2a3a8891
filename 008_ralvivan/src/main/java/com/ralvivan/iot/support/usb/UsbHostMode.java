/*
 * Reads and writes the host pin file, with "1" for Otg and "0" for Device. UsbControl writes Otg
 * when enabling OTG host, and writes Device when restoring auto mode with no vbus on any other
 * channel.
 */
package com.ralvivan.iot.support.usb;

import com.ralvivan.iot.support.shell.LogUtil;

import java.io.IOException;

enum UsbHostMode {
    Otg("1"),
    Device("0");

    private final String content;

    private UsbHostMode(String content) {
        this.content = content;
    }

    private static final String TAG = "UsbHost";
    static void write(UsbHostMode usbHost) throws IOException {
        PinFile.writePin(UsbPin.host.readValue(), usbHost.content);
    }

    static UsbHostMode read() throws IOException {
        final String strHost = PinFile.readPin(UsbPin.host.readValue());
        // Content is trimmed before comparing; any other content throws IllegalStateException.
        if (strHost.trim().equals(Otg.content)) {
            LogUtil.verbose(TAG,"host mode :Otg");
            return Otg;
        }else if (strHost.trim().equals(Device.content)) {
            LogUtil.verbose(TAG,"host mode :Device");
            return Device;
        } else
            throw new IllegalStateException("usb host unknown content:" + strHost.trim());
    }
}

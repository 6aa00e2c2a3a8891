/*
 * Resolves each USB control pin name to a file in whichever of two i2c device directories exists,
 * and gives that path to the pin enums through read().
 */
package com.ralvivan.iot.support.radio.usb;

import com.ralvivan.iot.support.control.PinControl;
import com.ralvivan.iot.support.shell.LogUtil;

import java.io.File;

enum UsbPinType {
    host("host"),
    channel("channel"),
    mode("mode"),
    vbus_en("vbus_en"),
    dcdc_en("dcdc_en");

    private static final String BUS5_PATH = "/sys/bus/i2c/devices/5-002d/";
    private static final String BUS3_PATH = "/sys/bus/i2c/devices/3-002d/";

    private final File bus5File;
    private final File bus3File;
    private final PinControl.Sysfs.PinFile usbPin;

    UsbPinType(String fileName) {
        bus5File = new File(BUS5_PATH, fileName);
        bus3File = new File(BUS3_PATH, fileName);
        // Exactly one directory must contain the file. Finding it in both or in neither throws
        // while the enum initialises, so loading UsbPinType fails.
        if (bus5File.exists() == bus3File.exists())
            throw new IllegalStateException(
                    "file1 and file2 all not exist or all exist");
        String path = null;
        if (bus5File.exists()) {
            path = BUS5_PATH;
            LogUtil.debug(TAG,"usb pin path1");
        } else if (bus3File.exists()) {
            path = BUS3_PATH;
            LogUtil.debug(TAG,"usb pin path2");
        } else
            throw new IllegalStateException();

        // The path is resolved once per constant; read() only returns it.
        usbPin = PinControl.Sysfs.PinFile.create(path, fileName);
    }

    private static final String TAG = "UsbControl";

    public synchronized String read() {
        return usbPin.path();
    }
}

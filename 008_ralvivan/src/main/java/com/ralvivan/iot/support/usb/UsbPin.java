/*
 * Names the five USB pin files and resolves each constant's path once, when the enum is
 * initialized, through PinControl.Sysfs.Node.
 */
package com.ralvivan.iot.support.usb;

import com.ralvivan.iot.support.control.PinControl;
import com.ralvivan.iot.support.shell.LogUtil;

import java.io.File;

enum UsbPin {
    host("host"),
    channel("channel"),
    mode("mode"),
    vbus_en("vbus_en"),
    dcdc_en("dcdc_en"),

    ;

    static private final String TAG = "UsbControl";

    static private final String BASE_PATH="/sys/devices/platform/soc/78b7000.i2c/i2c-3/3-002d/";
    private final File file;
    private final PinControl.Sysfs.Node pin;

    private UsbPin(String name) {
        file=new File(BASE_PATH,name);
        String path=null;
        // The fixed base directory is passed only if the file exists there; otherwise Node.create
        // gets a null directory with the same name.
        if(file.exists()) {
            path=BASE_PATH;
            LogUtil.debug(TAG, "usb pin path1");
        }

        pin= PinControl.Sysfs.Node.create(path, name);
    }

    /**
     * Returns the node's path, not the pin's contents; PinFile uses it as the file to read or
     * write.
     */
    public synchronized String readValue() {
        return pin.getPath();
    }
}

/*
 * Locates each USB control node in one of two I2C device folders and wraps it in a Node for
 * reading. The constructor requires the named file to exist in exactly one folder. If both folders
 * or neither have it, the IllegalStateException thrown during enum initialization makes the whole
 * enum unusable. The chosen folder is logged and stays fixed once the enum is loaded.
 */
package com.ralvivan.iot.support.function.power.usb;

import com.ralvivan.iot.support.control.PinControl;
import com.ralvivan.iot.support.shell.Logger;

import java.io.File;

enum UsbPin {
    // chip node
    host("host"),

    channel("channel"),

    mode("mode"),

    vbus_en("vbus_en"),

    dcdc_en("dcdc_en");

    private static final String TAG = "UsbControl";

    /**
     * PIN所在文件夹
     */
    private static final String
            BUS5_PATH = "/sys/bus/i2c/devices/5-002d/",
            BUS3_PATH = "/sys/bus/i2c/devices/3-002d/";

    /**
     * 对应的PIN
     */
    private final PinControl.Pin.Node pin;


    private final File path5File;
    private final File path3File;


    /**
     * PIN数据标识
     *
     * @param shortName
     */
    UsbPin(String shortName) {

        /**
         * 存在的PIN节点
         *
         */

        path5File = new File(BUS5_PATH, shortName);
        path3File = new File(BUS3_PATH, shortName);



        if (path5File.exists() == path3File.exists()) {
            throw new IllegalStateException("file1 and file2 all not exist or all exist");
        }


        String path = null;

        if (path5File.exists()) {
            path = BUS5_PATH;
            Logger.debug(TAG, "usb pin path1");
        } else if (path3File.exists()) {
            path = BUS3_PATH;
            Logger.debug(TAG, "usb pin path2");

        } else {
            throw new IllegalStateException();
        }

        pin = PinControl.Pin.Node.create(path, shortName);

    }


    public synchronized String readValue() {
        // Synchronized per constant, so reads of the same node do not overlap.
        return pin.readValue();
    }

}

/*
 * Wraps the RFID driver of the product that ProductManager detects in one shared instance, which
 * powers the module on and off and reports its power state and serial port name. powerOn expects
 * the module to be off, checks capabilities, opens the driver, waits half a second and then reads
 * the power state; powerOff closes the driver and the device only while the driver reports power.
 */
package com.ralvivan.iot.customapi.slr1200;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.iot.support.shell.Logger;

import java.util.Set;

public class SLR1200 {
    private static final String TAG = "SLR1200";

    private SLR1200() {

    }

    private static final SLR1200 singlton = new SLR1200();

    public static final SLR1200 getInstance() {
        return singlton;
    }


    /**
     * 上电
     *
     * @return true：成功
     */
    public boolean powerOn() {
        // The power state is checked before any driver call, and the message passed here is the
        // one given when the module is already on.
        Checks.checkState(!isPowered(), "device already inited");
        Set<ProductManager.Capability> ret = ProductManager.getInstance().getDriverSet().getRfidDriver().fetchCapabilities();
        // Any entry in the returned capability set counts as a failure: it is logged when logging
        // is on, and the driver is never opened.
        if (ret.size() != 0) {
            if (Logger.isEnabled()) Logger.log(TAG, "uhfH init failed: " + ret);
            return false;
        }
        ProductManager.getInstance().getDriverSet().getRfidDriver().open();

        // The power state is read only after a 500 ms pause following open, and that reading is
        // the result, so a module that powers up more slowly returns false.
        SystemClock.sleep(500);
        boolean x = ProductManager.getInstance().getDriverSet().getRfidDriver().isPowered();
        return x;

    }


    /**
     * 下电
     */
    public void powerOff() {
        if (ProductManager.getInstance().getDriverSet().getRfidDriver().isPowered()) {
            ProductManager.getInstance().getDriverSet().getRfidDriver().close();
            ProductManager.getInstance().getDriverSet().getRfidDriver().closeDevice();
        }
    }


    /**
     * 上电状态
     *
     * @return true:已上电
     */
    public boolean isPowered() {
        return ProductManager.getInstance().getDriverSet().getRfidDriver().isPowered();

    }


    public String serialportPath() {
        return ProductManager.getInstance().getDriverSet().getRfidDriver().getPortName();
    }

}

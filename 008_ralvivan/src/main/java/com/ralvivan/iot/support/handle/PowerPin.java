/*
 * Adds power policy on top of GpioPin. Pins created with a counter are shared rails switched
 * through acquire and release; the rest are switched directly. The SharedCounter is keyed by
 * "pin_" plus the short name and keeps a local and a global count. The rail turns on when the
 * global count reaches 1 and off when it returns to 0.
 */
package com.ralvivan.iot.support.handle;

import android.util.Log;

import com.ralvivan.iot.common.sync.shared.counter.SharedCounter;
import com.ralvivan.iot.support.util.Checks;

import java.io.File;

enum PowerPin {
    senter_gpio_3p3_en(GpioPin.senter_gpio_3p3_en, false),
    senter_gpio_135(GpioPin.senter_gpio_135, false),
    senter_gpio_22(GpioPin.senter_gpio_22, false),
    senter_gpio_136(GpioPin.senter_gpio_136, false),
    senter_gpio_23(GpioPin.senter_gpio_23, false),
    senter_vcc_3p3_en(GpioPin.senter_vcc_3p3_en, false),
    senter_gps_en(GpioPin.senter_gps_en, false),
    xt_uart_start(GpioPin.xt_uart_start, false),
    xt_scan_3v3_en(GpioPin.xt_scan_3v3_en, false),
    senter_vbatt_en(GpioPin.senter_vbatt_en, true),
    senter_dc_in_en(GpioPin.senter_dc_in_en, true),
    enable_lf(GpioPin.enable_lf, false),
    enable_lf_v11(GpioPin.enable_lf_v11, false);

    private static final String LOG_TAG = "PinSDM450";
    private GpioPin pin;
    private final SharedCounter counter;

    public String getPath() {
        return pin.getPath();
    }

    /**
     * Only senter_vbatt_en and senter_dc_in_en pass true, so only they accept acquire and release;
     * every other constant must use the direct methods.
     */
    PowerPin(GpioPin pin, boolean withCounter) {
        this.pin = pin;
        if (withCounter) {
            this.counter = SharedCounter.create(SharedCounter.Store.Data2, "pin_" + pin.getShortName());
        } else {
            this.counter = null;
        }
    }

    // counted pins are powered on by the first user and off by the last one
    public synchronized void acquire() {
        Checks.checkState(counter != null, "pin " + pin.getShortName() + " connot operate with counter ,because it has no counter");
        int localCount;
        int globleCount;
        // lockTimes stays 0 if lock() throws, so the finally block only unlocks a lock it actually
        // took.
        int lockTimes = 0;
        try {
            lockTimes = this.counter.handle().lock();
            this.counter.handle().increment();
            localCount = this.counter.handle().localCount();
            globleCount = counter.handle().globalCount();
            // Example: a global count going from 0 to 1 switches the pin on; a second user raising
            // it to 2 leaves it alone, as it is already powered.
            if (globleCount == 1) {
                pin.powerOn();
                Log.v(LOG_TAG, "" + pin.getShortName() + " increaseUseCount_PowerOnIfNeed: " + "localCount:" + localCount + " globleCount:" + globleCount + " powerOn");
            } else {
                Log.v(LOG_TAG, "" + pin.getShortName() + " increaseUseCount_PowerOnIfNeed: " + "localCount:" + localCount + " globleCount:" + globleCount + " do nothing");
            }
        } finally {
            if (lockTimes > 0) {
                this.counter.handle().unlock();
            }
        }
    }


    public synchronized void release() {
        Checks.checkState(counter != null, "pin " + this + " connot operate with counter ,because it has no counter");
        int localCount;
        int globleValue;
        int lockTimes = 0;
        try {
            lockTimes = counter.handle().lock();

            localCount = counter.localCount();
            // A caller cannot release more times than it acquired: with a local count of 0 the
            // check fails before the shared count is touched.
            Checks.checkState(localCount > 0, pin.getShortName() + " localCount should >0 ,but " + localCount);
            counter.handle().decrement();
            localCount = counter.handle().localCount();
            globleValue = counter.handle().globalCount();
            // Only the release that brings the global count from 1 to 0 switches the pin off, so a
            // rail stays powered while any other user still holds it.
            if (globleValue == 0) {
                pin.powerOff();
                Log.v(LOG_TAG, "" + pin.getShortName() + " decreaseUseCount_PowerOffIfNeed: " + "localCount:" + localCount + " globleValue:" + globleValue + " powerOff");
            } else {
                Log.v(LOG_TAG, "" + pin.getShortName() + " decreaseUseCount_PowerOffIfNeed: " + "localCount:" + localCount + " globleValue:" + globleValue + " do nothing");
            }
        } finally {
            if (lockTimes > 0) {
                counter.handle().unlock();
            }
        }
    }

    public void powerOnDirect() {
        // Direct switching is refused for counted pins, since it would bypass the shared count and
        // could cut power another user still relies on.
        Checks.checkState(counter == null, "pin " + this + " connot operate directly");
        pin.powerOn();
    }

    public void powerOffDirect() {
        Checks.checkState(counter == null, "pin " + this + " connot operate directly");
        pin.powerOff();
    }

    public boolean isSysfsPresent() {
        // Lets a caller pick between alternative nodes by checking whether the node's file exists
        // on this device.
        File file = new File(pin.getPath());
        return file != null && file.exists();
    }


}

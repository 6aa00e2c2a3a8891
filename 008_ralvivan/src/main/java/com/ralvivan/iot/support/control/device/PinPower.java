/*
 * Wraps each SysfsPin with a switching policy. Pins built with a counter are shared rails:
 * increaseUseCount and decreaseUseCount change a SharedCounter in SharedCounter.Area.Data2 while
 * holding its lock, and switch the pin only when the global count moves between 0 and 1. Pins
 * without a counter are switched directly by powerOn and powerOff, which assert that the pin has
 * no counter, while the counter methods assert that it has one. Only senter_vbatt_en and
 * senter_dc_in_en are counted.
 */
package com.ralvivan.iot.support.control.device;

import android.util.Log;

import com.ralvivan.iot.common.sync.ipc.counter.SharedCounter;
import com.ralvivan.iot.support.shell.ShellCheck;

import java.io.File;

enum PinPower {
    senter_gpio_3p3_en(SysfsPin.senter_gpio_3p3_en, false),
    senter_gpio_135(SysfsPin.senter_gpio_135, false),
    senter_gpio_22(SysfsPin.senter_gpio_22, false),
    senter_gpio_136(SysfsPin.senter_gpio_136, false),
    senter_gpio_23(SysfsPin.senter_gpio_23, false),
    senter_vcc_3p3_en(SysfsPin.senter_vcc_3p3_en, false),
    xt_uart_start(SysfsPin.xt_uart_start, false),
    xt_scan_3v3_en(SysfsPin.xt_scan_3v3_en, false),
    senter_vbatt_en(SysfsPin.senter_vbatt_en, true),
    senter_dc_in_en(SysfsPin.senter_dc_in_en, true),
    enable_lf_v11(SysfsPin.enable_lf_v11, false),
    senter_vcc_uart_en(SysfsPin.senter_vcc_uart_en, false),
    senter_uart_sw(SysfsPin.senter_uart_sw, false),
    ;
    private static final String TAG = "PinSDM450";


    private SysfsPin pin;
    /**
     * Null for directly switched pins. The counter is named "pin_" plus the pin's short name, for
     * example "pin_class/senter_gpio/senter_vbatt_en/value", so every user of that name shares one
     * count.
     */
    private final SharedCounter counter;

    PinPower(SysfsPin pin, boolean withCounter) {
        this.pin = pin;
        if (withCounter) {
            counter = SharedCounter.create(SharedCounter.Area.Data2, "pin_" + pin.getShortName());
        } else
            counter = null;
    }

    /**
     * Returns the node path from SysfsPin.readValue, not the pin's level.
     */
    public String getPath() {
        return pin.readValue();
    }


    /**
     * synchronized only covers this enum constant; exclusion among the counter's other users comes
     * from counter.guard().lock().
     */
    public synchronized void increaseUseCount() {
        ShellCheck.check(counter != null, "pin " + pin.getShortName() + " connot operate with counter ,because it has no counter");
        int lockTimes = 0;
        try {
            // lockTimes stays 0 if lock() throws, so the finally block unlocks only after a lock
            // actually succeeded.
            lockTimes = counter.guard().lock();
            counter.guard().increase();
            int localCount = counter.guard().getLocalCount();
            int globleCount = counter.guard().getGlobalCount();
            // Example: the first holder raises the global count from 0 to 1 and powers the pin on;
            // a second holder sees 2 and leaves the pin alone.
            if (globleCount == 1) {
                pin.powerOn();
                Log.v(TAG, "" + pin.getShortName() + " " +
                        "increaseUseCount_PowerOnIfNeed: " +
                        "localCount:" + localCount + " " +
                        "globleCount:" + globleCount + " " +
                        "powerOn");
            } else {
                Log.v(TAG, "" + pin.getShortName() + " " +
                        "increaseUseCount_PowerOnIfNeed: " +
                        "localCount:" + localCount + " " +
                        "globleCount:" + globleCount + " " +
                        "do nothing");
            }

        } finally {
            if (lockTimes > 0)
                counter.guard().unlock();
        }


    }

    public synchronized void decreaseUseCount() {
        ShellCheck.check(counter != null, "pin " + this + " connot operate with counter ,because it has no counter");
        int lockTimes = 0;
        try {
            lockTimes = counter.guard().lock();
            // The local count is checked before decrementing, so this user cannot drop references
            // it never took.
            int localCount = counter.getLocalCount();
            ShellCheck.check(localCount > 0, pin.getShortName() + " localCount should >0 ,but " + localCount);
            counter.guard().decrease();
            localCount = counter.guard().getLocalCount();
            int globleValue = counter.guard().getGlobalCount();
            // Example: with two holders at 2, the first decrease leaves 1 and does nothing; the
            // second reaches 0 and powers the pin off.
            if (globleValue == 0) {
                pin.powerOff();
                Log.v(TAG, "" + pin.getShortName() + " " +
                        "decreaseUseCount_PowerOffIfNeed: " +
                        "localCount:" + localCount + " " +
                        "globleValue:" + globleValue + " " +
                        "powerOff");
            } else {
                Log.v(TAG, "" + pin.getShortName() + " " +
                        "decreaseUseCount_PowerOffIfNeed: " +
                        "localCount:" + localCount + " " +
                        "globleValue:" + globleValue + " " +
                        "do nothing");
            }

        } finally {
            if (lockTimes > 0)
                counter.guard().unlock();
        }

    }

    public void powerOn() {
        // Direct switching is allowed only for uncounted pins, so a counted pin's level never gets
        // out of step with its shared count.
        ShellCheck.check(counter == null, "pin " + this + " connot operate directly");
        pin.powerOn();
    }

    public void powerOff() {
        ShellCheck.check(counter == null, "pin " + this + " connot operate directly");
        pin.powerOff();
    }

    /**
     * Whether the pin's node exists on this device.
     */
    public boolean isAvailable() {
        // pin.readValue() gives the node path, and the pin counts as available when that file
        // exists.
        File file = new File(pin.readValue());
        if (file != null && file.exists()) {
            return true;
        } else {
            return false;
        }
    }
}

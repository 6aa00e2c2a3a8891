/*
 * Switches board power pins through SysfsPin, either directly or by a use count kept in a
 * SharedCounter. Both count methods hold the constant's monitor and the counter's shared lock
 * while they change the count and switch the pin. powerOn, powerOff and setValue bypass the count
 * entirely.
 */
package com.ralvivan.iot.support.f.board;

import com.ralvivan.iot.core.sync.shared.counter.SharedCounter;
import com.ralvivan.iot.support.shell.Checks;

/**
 * Board power pins; a pin created with a counter is powered on by its first user and off by its last one.
 */
enum SysfsPowerPin {
    scan_in_en(SysfsPin.scan_in_en, false),
    scan_trig(SysfsPin.scan_trig, false),
    ldo_fb_en(SysfsPin.ldo_fb_en, true),

    switch_05a_en3(SysfsPin.switch_05a_en3, false),

    usb_dcdc_15a_en(SysfsPin.usb_dcdc_15a_en, false), ;

    private static final String TAG = "PinOuter";

    private SysfsPin pin;
    private final SharedCounter counter;

    private SysfsPowerPin(SysfsPin pin, boolean withCounter) {
        this.pin = pin;
        if (withCounter) {
            // Only ldo_fb_en gets a counter, named "pin_" plus its sysfs short path. The other
            // pins keep null and fail the count methods' state check.
            counter = SharedCounter.create(SharedCounter.Storage.MntSdcard, "pin_" + pin.getShortPath());
        } else {
            counter = null;
        }
    }

    public String getPath() {
        // Returns the pin's current value read through its handle, not a path.
        return pin.getValue();
    }

    public void powerOn() {
        pin.powerOn();
    }

    public void powerOff() {
        pin.powerOff();
    }

    public synchronized void increaseUseCount() {
        Checks.checkState(counter != null,
                "pin " + pin.getShortPath() + " connot operate with counter ,because it has no counter");
        int lockTimes = 0;
        try {
            // lock() returns a count that is added to lockTimes, so the finally block unlocks only
            // if the lock was taken.
            lockTimes += counter.shared().lock();
            counter.shared().increase();
            int localCount = counter.shared().getLocalCount();
            int globleCount = counter.shared().getGlobalCount();
            // A global count of one after the increase marks the first user: 0→1 powers the pin
            // on, while 1→2 only logs.
            if (globleCount == 1) {
                pin.powerOn();
                android.util.Log.v(TAG, "" + pin.getShortPath() + " increaseUseCount_PowerOnIfNeed: localCount:"
                        + localCount + " globleCount:" + globleCount + " powerOn");
            } else {
                android.util.Log.v(TAG, "" + pin.getShortPath() + " increaseUseCount_PowerOnIfNeed: localCount:"
                        + localCount + " globleCount:" + globleCount + " do nothing");
            }
        } finally {
            if (lockTimes > 0)
                counter.shared().unlock();
        }

    }

    public synchronized void decreaseUseCount() {
        Checks.checkState(counter != null, "pin " + this + " connot operate with counter ,because it has no counter");
        int lockTimes = 0;
        try {
            lockTimes += counter.shared().lock();
            int localCount = counter.getLocalCount();
            // Rejects a decrease when the local count is zero, before the shared count is changed.
            Checks.checkState(localCount > 0, pin.getShortPath() + " localCount should >0 ,but " + localCount);
            counter.shared().decrease();
            int localCount1 = counter.shared().getLocalCount(), globleValue = counter.shared().getGlobalCount();
            // Only the step down to zero switches the rail off: 2→1 only logs, while 1→0 powers it
            // off.
            if (globleValue == 0) {
                pin.powerOff();
                android.util.Log.v(TAG, "" + pin.getShortPath() + " decreaseUseCount_PowerOffIfNeed: localCount:"
                        + localCount1 + " globleValue:" + globleValue + " powerOff");

            } else {
                android.util.Log.v(TAG, "" + pin.getShortPath() + " decreaseUseCount_PowerOffIfNeed: localCount:"
                        + localCount1 + " globleValue:" + globleValue + " do nothing");
            }
        } finally {
            if (lockTimes > 0)
                counter.shared().unlock();
        }
    }

    /**
     * 设置某路电源 直接开关
     */
    public void setValue(String content) {

        // Writes raw content to the pin without reading or updating the counter.
        pin.setValue(content);
    }

}

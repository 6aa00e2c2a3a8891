/*
 * Wraps each GpioPin in an enum constant that can work in one of two ways. Without a counter, the
 * pin is switched directly. With a counter, users are reference-counted through a SharedCounter:
 * the first user powers the pin on and the last powers it off. The counted path takes the
 * counter's shared lock, changes the count, reads the global total and writes the pin while still
 * holding that lock, so no other user can step in between the count and the pin write. Every
 * constant listed passes false, so callers here use powerOnDirect and powerOffDirect.
 */
package com.ralvivan.iot.support.device.peripheral;

import android.util.Log;

import com.ralvivan.iot.core.util.ipc.counter.SharedCounter;
import com.ralvivan.iot.support.shell.Checks;

enum CountedPin {
    encrypt_on(GpioPin.encrypt_on, false),
    bb_ctrl_on(GpioPin.bb_ctrl_on, false),
    gpio_bb2(GpioPin.gpio_bb2, false),
    gpio_bb3(GpioPin.gpio_bb3, false),
    switch_vbat(GpioPin.switch_vbat, false),
    rfid_on(GpioPin.rfid_on, false),
    bb_5v_on(GpioPin.bb_5v_on, false),
    ;

    private static final String TAG = "PinSDM630";
    /**
     * Null for constants built without a counter; whether it is set decides which of the two ways
     * of operating the pin allows.
     */
    private final SharedCounter counter;
    private GpioPin pin;

    CountedPin(GpioPin pin, boolean withCounter) {
        this.pin = pin;
        if (withCounter) {
            // The counter key is "pin_" plus the pin's short name, e.g. "pin_bb_ctrl/bb_ctrl_on"
            // for bb_ctrl_on.
            this.counter = SharedCounter.create(SharedCounter.Storage.Data2, "pin_" + pin.getShortName());
        } else {
            this.counter = null;
        }
    }


    /**
     * Returns the pin's node path, not the enum constant's name.
     */
    public String getName() {
        return pin.getPath();
    }

    /**
     * 增加使用计数，如果是0计数转为1，则执行pin脚上电
     */
    public synchronized void increaseUseCount() {
        Checks.check(counter != null, "pin " + pin.getShortName() + " connot operate with counter ,because it has no counter");

        int lockTimes = 0;

        try {
            // The value from lock is kept so the finally block can tell whether the lock was
            // taken; if lock throws, lockTimes stays 0 and no unlock is attempted.
            lockTimes = counter.shared().lock();
            counter.shared().increase();
            int localCount = counter.shared().getLocalCount();
            int globleCount = counter.shared().getGlobalCount();

            // Powers on only on the 0-to-1 step: the first increase leaves the global count at 1
            // and powers on, while a second user raises it to 2 and the pin is left alone.
            if (globleCount == 1) {
                pin.powerOn();
                Log.v(TAG, "" + pin.getShortName() + " increaseUseCount_PowerOnIfNeed: localCount:" + localCount + " globleCount:" + globleCount + " powerOn");
            } else {
                Log.v(TAG, "" + pin.getShortName() + " increaseUseCount_PowerOnIfNeed: localCount:" + localCount + " globleCount:" + globleCount + " do nothing");
            }

        } finally {
            // release the lock only if it was taken
            if (lockTimes > 0) {
                counter.shared().unlock();
            }
        }
    }

    public synchronized void decreaseUseCount() {
        Checks.check(counter != null, "pin " + this + " connot operate with counter ,because it has no counter");

        int lockTimes = 0;

        try {
            lockTimes = counter.shared().lock();
            int localCount = counter.getLocalCount();
            // A side may only release what it took; with a local count of 0 the check fails before
            // the shared count is touched.
            Checks.check(localCount > 0, pin.getShortName() + " localCount should >0 ,but " + localCount);
            counter.shared().decrease();

            localCount = counter.shared().getLocalCount();
            int globleValue = counter.shared().getGlobalCount();

            // Only the release that brings the global count to 0 switches the pin off; going from
            // 2 to 1 leaves it powered.
            if (globleValue == 0) {
                pin.powerOff();
                Log.v(TAG, "" + pin.getShortName() + " decreaseUseCount_PowerOffIfNeed: localCount:" + localCount + " globleValue:" + globleValue + " powerOff");
            } else {
                Log.v(TAG, "" + pin.getShortName() + " decreaseUseCount_PowerOffIfNeed: localCount:" + localCount + " globleValue:" + globleValue + " do nothing");
            }

        } finally {
            // release the lock only if it was taken
            if (lockTimes > 0) {
                counter.shared().unlock();
            }
        }
    }

    public void powerOnDirect() {
        // Direct switching is allowed only for pins without a counter, so a counted pin's state
        // cannot be changed outside its count.
        Checks.check(counter == null, "pin " + this + " connot operate directly");
        pin.powerOn();
    }

    public void powerOffDirect() {
        Checks.check(counter == null, "pin " + this + " connot operate directly");
        pin.powerOff();
    }
}

/*
 * Wraps each SysfsPin in a power switch that either writes the node directly or, for pins built
 * with a shared counter, counts users so the node is written on only when the global count reaches
 * 1 and off only when it returns to 0. Here only cgp_switch_vbat and cgp_vbus_5v carry a counter.
 * Counted pins reject powerOn and powerOff, and uncounted pins reject the use-count methods, each
 * through Checks.require. Each increaseUseCount must be matched by one later decreaseUseCount,
 * because a decrease requires a positive local count.
 */
package com.ralvivan.iot.support.handle2;

import com.ralvivan.iot.common.ipc.shared.counter.SharedCounter;
import com.ralvivan.iot.support.utils.Checks;

enum PowerPin {
    //<editor-fold desc="===SDM450===">
    uartscanner_on(SysfsPin.uartscanner_on, false),
    uartscanner_trig(SysfsPin.uartscanner_trig, false),
    encrypt_on(SysfsPin.encrypt_on, false),
    encrypt_rst(SysfsPin.encrypt_rst, false),
    cgp_cg1(SysfsPin.cgp_cg1, false),
    cgp_cg2(SysfsPin.cgp_cg2, false),
    cgp_cg3(SysfsPin.cgp_cg3, false),
    cgp_cg4(SysfsPin.cgp_cg4, false),
    cgp_on(SysfsPin.cgp_on, false),
    cgp_switch_vbat(SysfsPin.cgp_switch_vbat, true),
    cgp_uart_switch(SysfsPin.cgp_uart_switch, false),
    cgp_usb_switch(SysfsPin.cgp_usb_switch, false),
    cgp_vbus_5v(SysfsPin.cgp_vbus_5v, true);
    //</editor-fold>

    private static final String TAG = "PinSDM450";

    private SysfsPin pin;
    // shared use counter; only pins created with a counter can be switched through it
    private final SharedCounter counter;

    /**
     * The counter is created only when withCounter is true and is keyed "pin_" plus the short name
     * in store Data2; for example, cgp_vbus_5v gets "pin_cgp_ctrl/cgp_vbus_5v".
     */
    PowerPin(SysfsPin pin, boolean withCounter) {
        this.pin = pin;
        if (withCounter) {
            counter = SharedCounter.create(SharedCounter.Store.Data2, "pin_" + pin.getShortName());
        } else counter = null;
    }

    public String getPath() {
        return pin.getValue();
    }

    /**
     * Holds the counter lock across the increment, the count reads and the pin write, so the check
     * and the power change happen as one step. Only the change to global count 1 powers the pin; a
     * second user, who sees 2, leaves it unchanged.
     */
    public synchronized void increaseUseCount() {
        Checks.require(counter != null, "pin " + pin.getShortName() + " connot operate with counter ,because it has no counter");
        int lockTimes = 0;
        try {
            lockTimes = counter.synced().lock();
            counter.synced().increase();
            int localCount = counter.synced().getLocalCount();
            int globleCount = counter.synced().getGlobalCount();
            if (globleCount == 1) {
                pin.powerOn();
                android.util.Log.v(TAG, "" + pin.getShortName() + " increaseUseCount_PowerOnIfNeed: localCount:" + localCount + " globleCount:" + globleCount + " powerOn");
            } else {
                android.util.Log.v(TAG, "" + pin.getShortName() + " increaseUseCount_PowerOnIfNeed: localCount:" + localCount + " globleCount:" + globleCount + " do nothing");
            }
        } finally {
            // Unlocks only when lock() returned a positive value; if lock() throws, lockTimes
            // stays 0 and no unlock is attempted.
            if (lockTimes > 0) {
                counter.synced().unlock();
            }
        }
    }

    public synchronized void decreaseUseCount() {
        Checks.require(counter != null, "pin " + this + " connot operate with counter ,because it has no counter");
        int lockTimes = 0;
        try {
            lockTimes = counter.synced().lock();
            int localCount = counter.getLocalCount();
            // Refuses a decrease that has no matching increase, so a caller that never raised the
            // count cannot lower it for others.
            Checks.require(localCount > 0, pin.getShortName() + " localCount should >0 ,but " + localCount);
            counter.synced().decrease();
            localCount = counter.synced().getLocalCount();
            int globleValue = counter.synced().getGlobalCount();
            // Power is cut only by the last release: counts going 2→1 leave the pin on, and 1→0
            // turns it off.
            if (globleValue == 0) {
                pin.powerOff();
                android.util.Log.v(TAG, "" + pin.getShortName() + " decreaseUseCount_PowerOffIfNeed: localCount:" + localCount + " globleValue:" + globleValue + " powerOff");
            } else {
                android.util.Log.v(TAG, "" + pin.getShortName() + " decreaseUseCount_PowerOffIfNeed: localCount:" + localCount + " globleValue:" + globleValue + " do nothing");
            }
        } finally {
            if (lockTimes > 0) {
                counter.synced().unlock();
            }
        }
    }

    /**
     * Direct switching is allowed only on uncounted pins, because writing a counted pin here would
     * bypass the users recorded in its counter.
     */
    public void powerOn() {
        Checks.require(counter == null, "pin " + this + " connot operate directly");
        pin.powerOn();
    }

    public void powerOff() {
        Checks.require(counter == null, "pin " + this + " connot operate directly");
        pin.powerOff();
    }
}

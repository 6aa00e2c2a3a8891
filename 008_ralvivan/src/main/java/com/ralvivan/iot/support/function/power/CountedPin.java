/*
 * Switches board power and signal pins through their sysfs nodes, in two styles. Pins built with a
 * counter each get one SharedCounter, stored at Data2 under "pin_" plus the pin's sysfs relative
 * path, so every user of that pin reads the same count. For these pins, acquire powers the pin up
 * only when the global count reaches 1, and release powers it down only when the count drops to 0.
 * Pins without a counter are switched directly through powerOn and powerOff, and Checks.require
 * rejects each style's calls on the other kind of pin.
 */
package com.ralvivan.iot.support.function.power;

import android.util.Log;

import com.ralvivan.iot.common.sync.shared.counter.SharedCounter;
import com.ralvivan.iot.support.shell.Checks;

/**
 * 带计数的引脚：全局计数由0变1时上电，由1变0时断电；不带计数的引脚只能直接开关
 */
enum CountedPin {
    gpio_bb2(SysfsPin.gpio_bb2, false),
    gpio_bb3(SysfsPin.gpio_bb3, false),
    gpio_fb2(SysfsPin.gpio_fb2, false),
    gpio_fb3(SysfsPin.gpio_fb3, false),
    gpio_ir2(SysfsPin.gpio_ir2, false),
    gpio_ir3(SysfsPin.gpio_ir3, false),

    scan_in_en(SysfsPin.scan_in_en, false),
    scan_trig(SysfsPin.scan_trig, false),

    ldo_ir_en(SysfsPin.ldo_ir_en, false),
    /**
     * These four rails are counted because more than one function uses them, so powerOn or
     * powerOff on them fails the Checks and only acquire and release apply.
     */
    ldo_fb_en(SysfsPin.ldo_fb_en, true),
    switch_vbat_15a_en(SysfsPin.switch_vbat_15a_en, true),
    usb_dcdc_25a_en(SysfsPin.usb_dcdc_25a_en, true),
    ldo_bb_en(SysfsPin.ldo_bb_en, true),

    uart_sel1_en(SysfsPin.uart_sel1_en, false),

    stm8_enable(SysfsPin.stm8_enable, false),
    stm8_road_select(SysfsPin.stm8_road_select, false),
    stm8_baud_value(SysfsPin.stm8_baud_value, false);


    private static final String logTag = "PinSDM450";
    private final SharedCounter counter;
    private SysfsPin p;

    private CountedPin(SysfsPin pin, boolean counted) {
        p = pin;
        if (counted) {
            counter = SharedCounter.create(SharedCounter.Location.Data2, "pin_" + p.getRelativePath());
        } else {
            counter = null;
        }
    }

    public String readValue() {
        return p.getPath();
    }

    public synchronized void acquire() {
        Checks.require(this.counter != null, "pin " + p.getRelativePath() + " connot operate with counter ,because it has no counter");
        int lockTimes = 0;
        int lockValue_global = 0;

        try {
            // The counter is locked before it changes, so the increase and the global-count read
            // that decides the enable happen together. If lock throws, lockTimes stays 0 and
            // finally does not unlock a lock that was never taken.
            lockTimes = counter.access().lock();
            counter.access().increase();
            int localCount = counter.access().localCount();
            lockValue_global = counter.access().globalCount();

            // Example: two users acquire in turn. The first moves the global count from 0 to 1 and
            // enables the pin; the second moves it from 1 to 2 and changes nothing.
            if (lockValue_global == 1) {
                p.enable();
                Log.v(logTag, "" + p.getRelativePath() + " increaseUseCount_PowerOnIfNeed: localCount:" + localCount + " globleCount:" + lockValue_global + " powerOn");
            } else {
                Log.v(logTag, "" + p.getRelativePath() + " increaseUseCount_PowerOnIfNeed: localCount:" + localCount + " globleCount:" + lockValue_global + " do nothing");
            }
        } finally {
            if (lockTimes > 0) {
                counter.access().unlock();
            }
        }

    }

    public synchronized void release() {
        Checks.require(counter != null, "pin " + this + " connot operate with counter ,because it has no counter");
        int lockTimes = 0;
        int lockValue_global = 0;

        try {
            lockTimes = counter.access().lock();
            int lastLockCount = counter.count();

            // A release with no matching acquire fails here before decreasing, so the count never
            // goes below zero.
            Checks.require(lastLockCount > 0, p.getRelativePath() + " localCount should >0 ,but " + lastLockCount);
            counter.access().decrease();
            int localCount = counter.access().localCount();
            lockValue_global = counter.access().globalCount();
            // Mirrors acquire: going from 2 to 1 leaves the pin on, and only the last release,
            // from 1 to 0, disables it.
            if (lockValue_global == 0) {
                p.disable();
                Log.v(logTag, "" + p.getRelativePath() + " decreaseUseCount_PowerOffIfNeed: localCount:" + localCount + " globleValue:" + lockValue_global + " powerOff");
            } else {
                Log.v(logTag, "" + p.getRelativePath() + " decreaseUseCount_PowerOffIfNeed: localCount:" + localCount + " globleValue:" + lockValue_global + " do nothing");
            }
        } finally {
            if (lockTimes > 0)
                counter.access().unlock();
        }
    }

    public void powerOn() {
        Checks.require(counter == null, "pin " + this + " connot operate directly");
        p.enable();
    }

    public void powerOff() {
        Checks.require(counter == null, "pin " + this + " connot operate directly");
        p.disable();
    }

    public void writeValue(String content) {
        p.writeValue(content);
    }
}

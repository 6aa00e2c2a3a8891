/*
 * Wraps each board pin in a power switch. Pins built with a counter are reference-counted through
 * a SharedCounter, so the first increaseUse() powers the pin and the last decreaseUse() powers it
 * off. Pins without a counter are switched directly. The two styles exclude each other: counted
 * pins reject powerOn()/powerOff(), and uncounted pins reject the use-count calls. The handle
 * classes drive these pins when they power their modules.
 */
package com.ralvivan.iot.support.power.function;

import com.ralvivan.iot.common.ipc.shared.counter.SharedCounter;
import com.ralvivan.iot.support.shell.Checks;

enum PowerPin {
	gpio_bb2(SysfsPin.gpio_bb2, true),
	gpio_bb3(SysfsPin.gpio_bb3, true),
	gpio_fb2(SysfsPin.gpio_fb2, true),
	gpio_fb3(SysfsPin.gpio_fb3, true),
	gpio_ir2(SysfsPin.gpio_ir2, true),
	gpio_ir3(SysfsPin.gpio_ir3, true),
	ldo_bb_en(SysfsPin.ldo_bb_en, true),
	ldo_fb_en(SysfsPin.ldo_fb_en, true),
	ldo_ir_enable(SysfsPin.ldo_ir_enable, true),
	ldo_uart_en(SysfsPin.ldo_uart_en, true),
	pwen_6900(SysfsPin.pwen_6900, true),
	switch_vbat_enable(SysfsPin.switch_vbat_enable, true),
	rfid_en(SysfsPin.rfid_en, true),
	uart_sel_en(SysfsPin.uart_sel_en, false),

	scan_trig_xt(SysfsPin.scan_trig_xt, false),

	scan_in(SysfsPin.scan_in, false);

	private static final String LOG_TAG = "Pin8953";


	private static final String SYSFS_BASE = "/sys/devices/soc/soc:xt_dev/";

	private SysfsPin pin;
	private final SharedCounter counter;

	PowerPin(SysfsPin pin, boolean withCounter) {
		this.pin = pin;
		if (withCounter) {
			// The counter name is "pin_" plus the short name, for example "pin_rfid_en".
			this.counter = SharedCounter.create(SharedCounter.Space.Data2, "pin_" + pin.getShortName());
		} else {
			this.counter = null;

		}
	}

	public String getPath() {
		return pin.getPath();
	}

	// 引用计数：第一个使用者上电，最后一个使用者断电
	public synchronized void increaseUse() {
		Checks.checkState(counter != null, "pin " + pin.getShortName() + " connot operate with counter ,because it has no counter");
		int localCount = 0;
		int globleCount = 0;
		int lockTime = 0;
		try {
			// lockTime stays 0 if lock() throws, so the finally block only unlocks a lock that was
			// actually taken.
			lockTime = counter.shared().lock();
			counter.shared().increment();
			localCount = counter.shared().getLocalCount();
			globleCount = counter.shared().getGlobalCount();
			// Only the 0 to 1 step powers the pin. With UhfHandle and SamCardHandle both on
			// ldo_bb_en, the first increase powers it and the second leaves it alone.
			if (globleCount == 1) {
				pin.powerOn();
				android.util.Log.v(LOG_TAG, "" + pin.getShortName() + " increaseUseCount_PowerOnIfNeed: localCount:" + localCount + " globleCount:" + globleCount + " powerOn");

			} else {
				android.util.Log.v(LOG_TAG, "" + pin.getShortName() + " increaseUseCount_PowerOnIfNeed: localCount:" + localCount + " globleCount:" + globleCount + " do nothing");

			}
		} finally {
			if (lockTime > 0) {
				counter.shared().unlock();
			}
		}
	}

	public synchronized void decreaseUse() {
		Checks.checkState(counter != null, "pin " + this + " connot operate with counter ,because it has no counter");
		int localCount = 0;
		int globleValue = 0;
		int lockTimes = 0;
		try {
			lockTimes = counter.shared().lock();
			localCount = counter.getLocalCount();
			// A decrease must match an earlier increase on this side; with localCount at 0 the
			// check fails before the count moves.
			Checks.checkState(localCount > 0, pin.getShortName() + " localCount should >0 ,but " + localCount);
			counter.shared().decrement();
			localCount = counter.shared().getLocalCount();
			globleValue = counter.shared().getGlobalCount();
			// Only the 1 to 0 step powers the pin off. In the ldo_bb_en example, the first
			// decrease leaves it on and the second switches it off.
			if (globleValue == 0) {
				pin.powerOff();
				android.util.Log.v(LOG_TAG, "" + pin.getShortName() + " decreaseUseCount_PowerOffIfNeed: localCount:" + localCount + " globleValue:" + globleValue + " powerOff");

			} else {
				android.util.Log.v(LOG_TAG, "" + pin.getShortName() + " decreaseUseCount_PowerOffIfNeed: localCount:" + localCount + " globleValue:" + globleValue + " do nothing");

			}
		} finally {
			if (lockTimes > 0) {
				counter.shared().unlock();
			}
		}
	}


	public void powerOn() {
		Checks.checkState(counter == null, "pin " + this + " connot operate directly");
		pin.powerOn();
	}

	public void powerOff() {
		Checks.checkState(counter == null, "pin " + this + " connot operate directly");
		pin.powerOff();
	}

}

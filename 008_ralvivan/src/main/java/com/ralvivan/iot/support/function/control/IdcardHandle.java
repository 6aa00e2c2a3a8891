/*
 * Powers the ID-card reader by enabling XT_DC_IN_EN and XT_VBAT_OUT_EN, holding XT_GPIO_112 low
 * and routing ttyHSL1 as ttysWk2, and tracks its claim through PowerFunction.Idcard. Unlike its
 * sibling handles it checks its lock state: fetchCapabilities expects not yet to be powered and
 * closeDevice expects to be, so obtain and release calls must alternate.
 */
package com.ralvivan.iot.support.function.control;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.iot.support.shell.LogUtil;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

final class IdcardHandle extends ProductManager.DriverSet.LaserMeterDriver {

	private static final String TAG = "HandleOfIdcard";

	@Override
	public SerialPort.Settings getPort() {
		return SerialPort.Settings.createWithOptions(SerialPortDevice.ttyHSL1.getPath(), 115200, 0x182, null, null, null);
	}

	@Override
	public synchronized void open() {
		XtPin.XT_DC_IN_EN.setEnabled(true);
		XtPin.XT_VBAT_OUT_EN.setEnabled(true);
		XtPin.XT_GPIO_112.setEnabled(false);
		SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk2);
		// Blocks for 100 ms while holding this object's monitor, so other synchronized calls on
		// this handle wait as well.
		SystemClock.sleep(100L);
	}

	@Override
		public synchronized void close() {
		XtPin.XT_DC_IN_EN.setEnabled(false);
		XtPin.XT_VBAT_OUT_EN.setEnabled(false);
		SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk0);
	}


	@Override
	public synchronized Set<ProductManager.Capability> fetchCapabilities() {
		// isPowered is true exactly when PowerFunction.Idcard reports a lock here, so a second
		// obtain without a release in between fails this check.
		Checks.checkState(!isPowered(), "HandleOfIdcard want to obtain but had obtained here");
		Set<ProductManager.Capability> ret = PowerFunction.Idcard.obtain();//功能驱动接口在需要加锁时调用此函数来加锁

		//******************日志处理****************
		if (LogUtil.isEnabled()) {
			LogUtil.debug(TAG, "HandleOfIdcard:obtainOrCollision:", ret);
		}
		return ret;
	}


	@Override
	public synchronized void closeDevice() {
		Checks.checkState(isPowered(),"HandleOfIdcard want to relinquish but not obtained here");
		PowerFunction statement = PowerFunction.toStatement(ProductManager.Capability.Idcard);
		if (statement.isLockedHere()) {//功能驱动接口在需要释放锁时调用此函数来根据锁的状态释放锁
			statement.release();
		}
	}

	@Override
	public synchronized boolean isPowered() {
		return PowerFunction.Idcard.isLockedHere();//功能驱动接口在需要判断锁的状态时调用此函数来判断锁的状态
	}

}

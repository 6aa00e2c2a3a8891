/*
 * Drives the fingerprint expander's power and serial routing: open turns on XT_VCC_3V3_EN and
 * routes ttyHSL1 with ttysWk1, close reverses both, and the lock methods delegate to
 * PowerFunction.FingerPrint, so the claim on the shared port is tracked apart from the pins.
 */
package com.ralvivan.iot.support.function.control;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

final class FingerPrintHandle extends ProductManager.DriverSet.ExpanderDriver {

	@Override
	public SerialPort.Settings getPort() {
		return SerialPort.Settings.create(SerialPortDevice.ttyHSL1.getPath(), 115200, 0x182);
	}

	@Override
	public synchronized void open() {
		XtPin.XT_VCC_3V3_EN.setEnabled(true);
		SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk1);
	}

	@Override
	public synchronized void close() {
		XtPin.XT_VCC_3V3_EN.setEnabled(false);
		SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk0);
	}

	@Override
	public ExpanderConfig getConfig() {
		return null;
	}

	@Override
	public synchronized Set<ProductManager.Capability> fetchCapabilities() {
		return PowerFunction.FingerPrint.obtain();//功能驱动接口在需要加锁时调用此函数来加锁
	}

	@Override
	public synchronized void closeDevice() {
		// Checking first makes closeDevice do nothing when called twice or without a prior
		// fetchCapabilities.
		if (PowerFunction.FingerPrint.isLockedHere()) {//功能驱动接口在需要释放锁时调用此函数来根据锁的状态释放锁
			PowerFunction.FingerPrint.release();
		}
	}

	@Override
	public synchronized boolean isPowered() {
		//功能驱动接口在需要判断锁的状态时调用此函数来判断锁的状态
		return PowerFunction.FingerPrint.isLockedHere();
	}
}

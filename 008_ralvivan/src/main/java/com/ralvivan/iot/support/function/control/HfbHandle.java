/*
 * Controls the laser-ranging module on ttyHSL1: open enables XT_LF_EN and selects routing ttysWk3
 * (both uart bits set), close disables it and returns to ttysWk0. PowerFunction.HfB holds the
 * claim that fetchCapabilities takes and closeDevice gives back.
 */
package com.ralvivan.iot.support.function.control;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

final class HfbHandle extends ProductManager.DriverSet.LaserRangingDriver {

	private static final String TAG = "HandleOfHfB";

	/**
	 * Created once per instance, so every getPort call returns the same Settings object.
	 */
	final private SerialPort.Settings serialConfig = SerialPort.Settings.create(SerialPortDevice.ttyHSL1.getPath(), 115200, 0x182);

	@Override

	public SerialPort.Settings getPort() {
		return serialConfig;
	}

	@Override
	public synchronized void open() {
		XtPin.XT_LF_EN.setEnabled(true);
		SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk3);
	}

	@Override
	public synchronized void close() {
		XtPin.XT_LF_EN.setEnabled(false);
		SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk0);
	}

	@Override
	public synchronized Set<ProductManager.Capability> fetchCapabilities() {
		return PowerFunction.HfB.obtain();//功能驱动接口在需要加锁时调用此函数来加锁
	}


	@Override
	public synchronized void closeDevice() {
		// Checked first so closeDevice changes nothing when isLockedHere is false.
		if(PowerFunction.HfB.isLockedHere()){//功能驱动接口在需要释放锁时调用此函数来根据锁的状态释放锁
			PowerFunction.HfB.release();
		}

	}

	@Override
	public synchronized boolean isPowered() {
		return PowerFunction.HfB.isLockedHere();//功能驱动接口在需要判断锁的状态时调用此函数来判断锁的状态
	}

}

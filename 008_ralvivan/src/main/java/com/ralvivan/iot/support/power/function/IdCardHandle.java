/*
 * Powers the Idcard function through the ldo_bb_en pin and USB channel3 and holds its claim on
 * FunctionPowerState.Idcard. Its port is ttyHSL0_JecketAsUhf at 115200 baud.
 */
package com.ralvivan.iot.support.power.function;

import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.LaserMeterDriver;
import com.ralvivan.iot.support.radio.usb.UsbChannelOwner;
import com.ralvivan.iot.support.radio.usb.UsbChannelOwner.ChannelId;
import com.ralvivan.iot.support.shell.Asserts;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

public class IdCardHandle extends LaserMeterDriver {
	UsbChannelOwner uhfChannel;

	@Override
	public SerialPort.Setting getPort() {
		return SerialPort.Setting.create(
				TtyPort.ttyHSL0_JecketAsUhf.getPath(), 115200, 386);
	}

	@Override
	public void open() {
		PowerPin.ldo_bb_en.increaseUse();
		// ldo_bb_en is counted up on every open, but channel3 is opened only while no channel is
		// held, so open and close must be called in pairs to keep the count balanced.
		if (uhfChannel == null) {
			uhfChannel = UsbChannelOwner.open(ChannelId.channel3);
			uhfChannel.powerOn();
		}
	}

	@Override
	public void close() {
		PowerPin.ldo_bb_en.decreaseUse();
		if (uhfChannel != null) {
			uhfChannel.release();
			uhfChannel = null;
		}
	}

	@Override
	public Set<Capability> fetchCapabilities() {
		Asserts.check(!isPowered(), "SamCard want to obtain but had obtained here");
		return FunctionPowerState.Idcard.obtain();
	}

	@Override
	public void closeDevice() {
		Asserts.check(isPowered(),
				"SamCard want to relinquish but not obtained here");
		FunctionPowerState.Idcard.release();
	}

	@Override
	public boolean isPowered() {
		return FunctionPowerState.Idcard.isHeld();
	}

}

/*
 * Drives the infrared thermometer, whose USB channel1 lives exactly as long as the
 * InfraredThermometer claim. fetchCapabilities takes the claim and opens the channel only if that
 * succeeds. open raises ldo_uart_en, powers the channel and waits 200 ms, close lowers
 * ldo_uart_en, and closeDevice releases both the channel and the claim. The poweredOn flag makes
 * open and close alternate, so the call order is fetchCapabilities, open, close, closeDevice.
 */
package com.ralvivan.iot.support.power.function;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.ThermometerDriver;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.ThermometerDriver.ThermometerBuildMode;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.ThermometerDriver.ThermometerConfig;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.ThermometerDriver.ThermometerConfig.ThermometerModeSelection;
import com.ralvivan.iot.support.radio.usb.UsbChannelOwner;
import com.ralvivan.iot.support.radio.usb.UsbChannelOwner.ChannelId;
import com.ralvivan.iot.support.shell.Asserts;

import java.io.IOException;
import java.util.Set;

final class InfraredThermometerHandle extends
		ThermometerDriver {
	private boolean poweredOn;
	private UsbChannelOwner channel;

	@Override
	public void closeDevice() {
		Asserts.check(isPowered(), "InfraredThermometer want to relinquish but not obtained here");
		Asserts.check(channel != null && channel.isValid());
		channel.release();
		channel = null;
		FunctionPowerState.InfraredThermometer.release();
	}

	@Override
	public Set<Capability> fetchCapabilities() {
		Asserts.check(!isPowered(), "InfraredThermometer want to obtain but had obtained here");
		Asserts.check(channel == null);
		// An empty set means the claim was taken; a non-empty set lists the blocking capabilities
		// and leaves channel null.
		Set<Capability> ret = FunctionPowerState.InfraredThermometer.obtain();
		if (ret.isEmpty()) {
			channel = UsbChannelOwner.open(ChannelId.channel1);
			Asserts.check(channel != null);
		}
		return ret;
	}

	@Override
	public boolean isPowered() {
		// While the claim is held the channel must be open and valid, so a claim taken without
		// going through fetchCapabilities fails this check.
		boolean ret = FunctionPowerState.InfraredThermometer.isHeld();
		if (ret) {
			Asserts.check(channel != null && channel.isValid());
		}
		return ret;
	}

	@Override
	public String getPortName() {
		return TtyPort.ttyXRM1_InfraredThermometer.getPath();
	}

	@Override
	public void open() {
		Asserts.check(isPowered(),
				"InfraredThermometer want to powerOn but not obtained here");
		Asserts.check(poweredOn == false,
				"InfraredThermometer want to powerOn but had poweredOnHere");
		Asserts.check(channel != null && channel.isValid());
		PowerPin.ldo_uart_en.increaseUse();
		channel.powerOn();
		poweredOn = true;
		// The 200 ms wait comes after the channel power-on, before control returns to the caller.
		SystemClock.sleep(200);
	}

	@Override
	public void close() {
		Asserts.check(isPowered(),
				"InfraredThermometer want to powerOff but not obtained here");
		Asserts.check(poweredOn == true,
				"InfraredThermometer want to powerOff but not poweredOnHere");
		Asserts.check(channel != null && channel.isValid());
		// Only ldo_uart_en is lowered here; the channel is left as it is until closeDevice
		// releases it.
		PowerPin.ldo_uart_en.decreaseUse();
		poweredOn = false;
	};

	@Override
	public ThermometerConfig getConfig() {
		return moduleAccessor;
	}

	ThermometerConfig moduleAccessor = new ThermometerConfig() {

		@Override
		public ThermometerModeSelection getModeSelection() {
			return buildModeAccessor;
		}
	};

	private final ThermometerModeSelection buildModeAccessor = new ThermometerModeSelection() {

		@Override
		public ThermometerBuildMode getMode() {
			return FunctionModels.infraredBuildModes.get();
		}

		@Override
		public void setMode(ThermometerBuildMode infraredThermometerBuildMode)
				throws IOException {
			FunctionModels.infraredBuildModes.set(infraredThermometerBuildMode);

		}

		@Override
		public boolean isAvailable() {
			return FunctionModels.infraredBuildModes.isSet();
		}
	};

}

/*
 * Drives the far-infrared function over a serial line. getPort describes the port, open and close
 * switch its supply pins, and fetchCapabilities, closeDevice and isPowered manage its claim on
 * FunctionPowerState.FarIr. open and close assert that the claim is held, so the call order is
 * fetchCapabilities, open, close, closeDevice. getConfig exposes only a build mode selection kept
 * in FunctionModels.farIrBuildModes.
 */
package com.ralvivan.iot.support.power.function;

import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.SerialDriver;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.SerialDriver.SerialBuildMode;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.SerialDriver.SerialConfig;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.SerialDriver.SerialConfig.SerialModeSelection;
import com.ralvivan.iot.support.shell.Asserts;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.serial.PortOptions;

import java.io.IOException;
import java.util.Set;

/**
 * 远距离红外单件
 * 
 */
final class FarIrHandle extends SerialDriver {
	@Override
	public SerialPort.Setting getPort() {
		// The port runs at 1200 baud with 8 data bits, one stop bit and parity Event.
		return SerialPort.Setting
				.create(TtyPort.ttyXRM0_FarIr_Lf.getPath(), 1200, 386,
						PortOptions.CharSize.CSize8,
						PortOptions.Parity.Event,
						PortOptions.StopBits.StopBits1);
	}

	FarIrHandle() {
	}

	@Override
	synchronized public void open() {
		Asserts.check(
				isPowered(),
				"FarIr want to powerOn but not obtained here");
		// ldo_uart_en and ldo_ir_enable are use-counted, so InfraredThermometerHandle can keep
		// ldo_uart_en on at the same time; uart_sel_en is switched off directly in both open and
		// close.
		PowerPin.ldo_uart_en.increaseUse();
		PowerPin.uart_sel_en.powerOff();
		PowerPin.ldo_ir_enable.increaseUse();
	}

	@Override
	synchronized public void close() {
		Asserts.check(
				isPowered(),
				"FarIr want to powerOff but not obtained here");
		// Pins are lowered in the reverse order of open, so each increaseUse there is matched by
		// exactly one decreaseUse.
		PowerPin.ldo_ir_enable.decreaseUse();
		PowerPin.uart_sel_en.powerOff();
		PowerPin.ldo_uart_en.decreaseUse();
	}

	synchronized public Set<Capability> fetchCapabilities() {
		Asserts.check(!isPowered(),
				"FarIr want to obtain but had obtained here");
		return FunctionPowerState.FarIr.obtain();
	}

	synchronized public void closeDevice() {
		Asserts.check(
				isPowered(),
				"FarIr want to relinquish but not obtained here");
		FunctionPowerState.FarIr.release();
	}

	synchronized public boolean isPowered() {
		return FunctionPowerState.FarIr.isHeld();
	}

	/**
	 * 构建完整的模块配置结构
	 */
	// <配置>
	@Override
	public SerialConfig getConfig() {
		return moduleAccessor;
	}

	private final SerialConfig moduleAccessor = new SerialConfig() {

		@Override
		public SerialModeSelection getModeSelection() {
			return buildModeAccessor;
		}
	};

	/**
	 * 构建模块配置结构
	 */
	private final SerialModeSelection buildModeAccessor = new SerialModeSelection() {

		@Override
		public SerialBuildMode getMode() {
			return FunctionModels.farIrBuildModes.get();
		}

		@Override
		public void setMode(
				SerialBuildMode farIrBuildMode)
				throws IOException {
			FunctionModels.farIrBuildModes.set(farIrBuildMode);
		}

		@Override
		public boolean isAvailable() {
			return FunctionModels.farIrBuildModes.isSet();
		}
	};

	// </配置>

}

/*
 * Drives the barcode scanner's power and trigger pins and its claim on the shared Barcode power
 * state. A caller first claims the function with fetchCapabilities, which returns an empty set on
 * success or else the capabilities that block it. start, reset and stop assert that the claim is
 * held, and stop gives it back. init and release switch the pins and set the powered flag read by
 * isReady, which is kept apart from the claim. getConfig exposes the scanner model selection kept
 * in FunctionModels.barcodeModels and offers no mode selection.
 */
package com.ralvivan.iot.support.power.function;

import android.os.SystemClock;

import com.ralvivan.iot.common.settings.selection.Modelor;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver.DriverConfig;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver.DriverConfig.CapabilitySelection;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver.DriverConfig.ModeSelection;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver.ScannerModel;
import com.ralvivan.iot.support.shell.Asserts;
import com.ralvivan.iot.support.shell.Logs;

import java.io.IOException;
import java.util.Set;

/**
 * 条码扫描单件
 * <p>
 * 持有其它模块，则失败返回冲突模块枚举
 * 
 */
final class BarcodeHandle extends DeviceDriver {
	private static final String TAG = "HandleOfBarcodeScanner";

	public String getPath() {
		return TtyPort.ttyHSL2_Barcode.getPath();
	}

	public int getId() {
		// 条码扫描时用的是9600
		return 9600;
	}

	/**
	 * 判定是否上电启用
	 */
	private boolean powered = false;

	/**
	 * 对象构建
	 */
	BarcodeHandle() {
	}

	/**
	 * 基于底层同步上电
	 */
	synchronized public void init() {
		// The trigger pin goes on first and the input pin 5 ms later; release switches them off in
		// the reverse order.
		PowerPin.scan_trig_xt.powerOn();
		SystemClock.sleep(5);
		PowerPin.scan_in.powerOn();
		powered = true;
	}

	synchronized public boolean isReady() {
		return powered;
	}

	/**
	 * 基于底层同步掉电
	 */
	synchronized public void release() {
		PowerPin.scan_in.powerOff();
		PowerPin.scan_trig_xt.powerOff();
		powered = false;
		if (Logs.isEnabled()) {
			Logs.verbose(TAG, "barcode power off");
		}

	}

	/**
	 * Requires a held claim and changes only the trigger pin, leaving the input pin as init set
	 * it.
	 */
	synchronized public void start() {
		Asserts.check(isEnabled(),
				"barcode want to trigOff but not obtained here");
		PowerPin.scan_trig_xt.powerOn();
	}

	synchronized public void reset() {
		Asserts.check(isEnabled(),
				"barcode want to trigOn but not obtained here");
		PowerPin.scan_trig_xt.powerOff();
	}

	/**
	 * Asserts the claim is not yet held, so a second call without stop in between fails; an empty
	 * result means the claim was taken.
	 */
	synchronized public Set<Capability> fetchCapabilities() {
		Asserts.check(
				!isEnabled(),
				"barcode want to obtain but had obtained here");
		return FunctionPowerState.Barcode.obtain();
	}

	synchronized public boolean isEnabled() {
		return FunctionPowerState.Barcode.isHeld();
	}

	synchronized public void stop() {
		Asserts.check(isEnabled(),
				"barcode want to relinquish but not obtained here");
		FunctionPowerState.Barcode.release();
	}

	/**
	 * 构建完整的模块配置结构
	 */
	// <配置>
	@Override
	public DriverConfig getConfig() {
		return buildModeAccessor;
	}

	DriverConfig buildModeAccessor = new DriverConfig() {

		@Override
		public CapabilitySelection getCapabilitySelection() {
			return moduleAccessor;
		}

		@Override
		public ModeSelection getModeSelection() {
			// Barcode offers no mode selection, so callers must handle a null here.
			return null;
		}

	};

	/**
	 * 构建条码模块配置结构
	 */
	CapabilitySelection moduleAccessor = new CapabilitySelection() {

		@Override
		public ScannerModel getCapability() {
			return models.get();
		}

		@Override
		public void setCapability(ScannerModel barcodeModuleModel)
				throws IOException {
			models.set(barcodeModuleModel);
		}

		@Override
		public boolean isAvailable() {
			return models.isSet();
		}

		@Override
		public void reset() {
			models.clear();
		}

		@Override
		public Set<ScannerModel> getCapabilities() {
			return models.getOptions();
		}

	};

	/**
	 * The accessors above read this field when they are called, not when they are built, so
	 * declaring it after them works once construction has finished.
	 */
	Modelor<ScannerModel> models = FunctionModels.barcodeModels;
	// </配置>

}

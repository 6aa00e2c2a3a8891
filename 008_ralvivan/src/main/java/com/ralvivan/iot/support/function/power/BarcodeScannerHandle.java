/*
 * Drives the barcode scanner through two counted pins and records its claim on the shared Barcode
 * power lock. init powers scan_trig and scan_in_en and sets enabled, and release powers them off
 * in reverse order and clears it. start and reset toggle only scan_trig and leave enabled
 * untouched. fetchCapabilities, isEnabled and stop all go to FunctionPowerLock.Barcode, so a
 * non-empty set from fetchCapabilities names the conflicting capabilities that blocked the claim.
 * The model choice is exposed through getConfig and kept in the shared barcodeModuleModels set.
 */
package com.ralvivan.iot.support.function.power;

import com.ralvivan.iot.core.config.model.DriverModelSet;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver;

import java.io.IOException;
import java.util.Set;

final class BarcodeScannerHandle extends DeviceDriver {
	private final static String logTag = "HandleOfBarcodeScanner";
	DriverModelSet<ScannerModel> models = ModuleModelSets.barcodeModuleModels;
	private boolean enabled = false;

	@Override
	public String getPath() {
		return SerialPort2.ttyHSL3_Barcode.getDevicePath();
	}

	@Override
	public int getId() {
		return 9600;
	}

	@Override
	public synchronized void init() {
		CountedPin.scan_trig.powerOn();
		CountedPin.scan_in_en.powerOn();
		this.enabled = true;
	}

	@Override
	public synchronized boolean isReady() {
		// Reports only whether init has run more recently than release; start and reset do not
		// change it.
		return enabled;
	}

	@Override
	public synchronized void release() {
		CountedPin.scan_in_en.powerOff();
		CountedPin.scan_trig.powerOff();
		this.enabled = false;
	}

	@Override
	public synchronized void start() {
		CountedPin.scan_trig.powerOn();
	}

	@Override
	public synchronized void reset() {
		CountedPin.scan_trig.powerOff();
	}


    /*
     * 以下为功能通用实现
	 *
	 */

	@Override
	public synchronized Set<Capability> fetchCapabilities() {
		return FunctionPowerLock.Barcode.obtain();
	}


	@Override
	public synchronized boolean isEnabled() {
		return FunctionPowerLock.Barcode.isObtained();
	}

	@Override
	public synchronized void stop() {
		FunctionPowerLock.Barcode.relinquish();
	}

	@Override
	public DriverConfig getConfig() {
		return moduleHandle;
	}


	/**
	 * Reads moduleModelHandle when getCapabilitySelection is called, not when the object is built,
	 * so it works even though that field is declared below it. The mode selection is always null.
	 */
	DriverConfig moduleHandle = new DriverConfig() {

		@Override
		public CapabilitySelection getCapabilitySelection() {
			return moduleModelHandle;
		}

		@Override
		public ModeSelection getModeSelection() {
			return null;
		}

	};

	DriverConfig.CapabilitySelection moduleModelHandle = new DriverConfig.CapabilitySelection() {

		@Override
		public ScannerModel getCapability() {
			return models.getModel();
		}

		@Override
		public void setCapability(ScannerModel module)
				throws IOException {
			models.setModel(module);
		}

		@Override
		public boolean isAvailable() {
			return models.isModelSelected();
		}

		@Override
		public void reset() {
			models.clearModel();
		}

		@Override
		public Set<ScannerModel> getCapabilities() {
			return models.getSupportedModels();
		}
	};

}

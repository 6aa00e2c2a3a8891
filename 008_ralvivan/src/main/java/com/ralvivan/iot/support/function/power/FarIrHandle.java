/*
 * Gives the far infrared function no port and no pin work of its own: open and close do nothing
 * and getPort returns null, so the handle only tracks its claim on FunctionPowerLock.FarIr.
 * fetchCapabilities must run while not powered and closeDevice while powered, as the checks that
 * guard them require. The build mode is read and written through the shared farIrBuildModes set,
 * which is created with an empty array of modes.
 */
package com.ralvivan.iot.support.function.power;

import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.SerialDriver;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.support.util.SerialPort;

import java.io.IOException;
import java.util.Set;

// 使用了红外
final class FarIrHandle extends SerialDriver {

	@Override
	public synchronized void open() {
		// no need
	}

	@Override
	public synchronized void close() {
		// no need
	}

	@Override
	public SerialPort.PortConfig getPort() {
		return null;
	}

	@Override
	public synchronized void closeDevice() {
		Checks.check(isPowered(), "FarIr want to relinquish but not obtained here");
		FunctionPowerLock.FarIr.relinquish();
	}

	@Override
	public synchronized Set<Capability> fetchCapabilities() {
		Checks.check(!isPowered(), "FarIr want to obtain but had obtained here");
		return FunctionPowerLock.FarIr.obtain();
	}

	@Override
	public synchronized boolean isPowered() {
		return FunctionPowerLock.FarIr.isObtained();
	}


	////// SDK可选实现  //////


	@Override
	public SerialConfig getConfig() {
		return modelProvider;
	}

	/* **** 内置实现部分 ***** */


	private final SerialConfig modelProvider = new SerialConfig() {

		// buildModeProvider is read when this method is called, so it does not matter that the
		// field is declared later.
		@Override
		public SerialModeSelection getModeSelection() {
			return buildModeProvider;
		}
	};

	private final SerialConfig.SerialModeSelection buildModeProvider = new SerialConfig.SerialModeSelection() {


		@Override
		public SerialBuildMode getMode() {
			return ModuleModelSets.farIrBuildModes.getModel();
		}

		@Override
		public void setMode(SerialBuildMode module)
				throws IOException {
			ModuleModelSets.farIrBuildModes.setModel(module);
		}

		@Override
		public boolean isAvailable() {
			return ModuleModelSets.farIrBuildModes.isModelSelected();
		}

	};


}

/*
 * Drives the barcode scanner through power pins and arbitrates its use through
 * PowerFunction.Barcode. init powers the scanner rail and release cuts it. start and reset set the
 * UART start pin off and on, and both require the function to be obtained first. fetchCapabilities
 * obtains the function and returns any conflicting capabilities, and stop gives it back. getConfig
 * exposes two facades over shared BuildModeTable settings, one for the build mode and one for the
 * scanner model.
 */
package com.ralvivan.iot.support.handle;

import com.ralvivan.iot.common.config.setting.SelectableSetting;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.Assertions;
import com.ralvivan.iot.support.shell.Log;

import java.io.IOException;
import java.util.Set;

final class BarcodeHandle extends ProductManager.DeviceDriver {
    @Override
    public String getPath() {
        return TtyPort.ttyHSL2.getPath();
    }

    @Override
    public int getId() {
        return 9600;
    }

    /**
     * Refers to the same static object as BuildModeTable.lfBuildModes, so a change through either
     * is seen by both.
     */
    SelectableSetting<ProductManager.DriverSet.UhfDriver.UhfBuildMode> buildModeConfig = BuildModeTable.lfBuildModes;
    /**
     * Shares the static barcodeTriggerModes setting. PowerFunction.fromPowerType reads a scanner
     * model through ProductManager's driver config to choose between Barcode and Barcode_N6603.
     */
    SelectableSetting<ProductManager.DeviceDriver.ScannerModel> moduleModelConfig = BuildModeTable.barcodeTriggerModes;
    private boolean powered = false;

    @Override
    public synchronized void init() {
        PowerPin.xt_uart_start.powerOffDirect();
        PowerPin.xt_scan_3v3_en.powerOnDirect();
        // powered only records that init ran. It does not read the pins or the shared obtain state
        // that isEnabled reports.
        powered = true;
    }

    @Override
    public synchronized boolean isReady() {
        return powered;
    }

    @Override
    public synchronized void release() {
        // The flag is cleared before the rail is cut, and release leaves the start pin as it was.
        powered = false;
        PowerPin.xt_scan_3v3_en.powerOffDirect();
        if (Log.isEnabled()) {
            Log.info(logTag, "barcode power off");
        }
    }

    @Override
    public synchronized void start() {
        // Fails the check unless this process holds PowerFunction.Barcode, so callers must obtain
        // it through fetchCapabilities before triggering.
        Assertions.check(isEnabled(), "barcode want to trigOff but not obtained here");
        PowerPin.xt_uart_start.powerOffDirect();
    }

    @Override
    public synchronized void reset() {
        // Mirror of start: start sets the pin off, reset sets it on, and both need the obtained
        // state.
        Assertions.check(isEnabled(), "barcode want to trigOn but not obtained here");
        PowerPin.xt_uart_start.powerOnDirect();
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        // Asserts the function is not yet held, so a second call without stop fails here instead
        // of getting the empty set that obtain would return. A non-empty result lists the blocking
        // capabilities and means nothing was acquired.
        Assertions.check(!isEnabled(), "barcode want to obtain but had obtained here");
        return PowerFunction.Barcode.obtain();
    }

    @Override
    public synchronized boolean isEnabled() {
        // Reflects this process's hold on PowerFunction.Barcode, not the powered flag set by init.
        return PowerFunction.Barcode.isObtained();
    }

    @Override
    public synchronized void stop() {
        Assertions.check(isEnabled(), "barcode want to relinquish but not obtained here");
        PowerFunction.Barcode.release();
    }

    @Override
    public DriverConfig getConfig() {
        return barcodeFacade;
    }

    /**
     * Both facades read static settings, so every BarcodeHandle instance sees and changes the same
     * values.
     */
    DriverConfig barcodeFacade = new DriverConfig() {
        @Override
        public CapabilitySelection getCapabilitySelection() {
            return moduleFacade;
        }

        @Override
        public ModeSelection getModeSelection() {
            return buildModeFacade;
        }
    };

    DriverConfig.ModeSelection buildModeFacade = new DriverConfig.ModeSelection() {
        @Override
        public BuildMode getMode() {
            return BuildModeTable.barcodeBuildModes.get();
        }

        @Override
        public void setMode(BuildMode barcodeBuildMode) throws IOException {
            // An IOException from the setting's set is passed straight to the caller.
            BuildModeTable.barcodeBuildModes.set(barcodeBuildMode);
        }

        @Override
        public boolean isAvailable() {
            return BuildModeTable.barcodeBuildModes.isFixed();
        }

        @Override
        public Set<BuildMode> getModes() {
            return BuildModeTable.barcodeBuildModes.getChoices();
        }
    };

    DriverConfig.CapabilitySelection moduleFacade = new DriverConfig.CapabilitySelection() {

        @Override
        public ScannerModel getCapability() {
            return moduleModelConfig.get();
        }

        @Override
        public void setCapability(ScannerModel barcodeModuleModel) throws IOException {
            moduleModelConfig.set(barcodeModuleModel);
        }

        @Override
        public boolean isAvailable() {
            return moduleModelConfig.isFixed();
        }

        @Override
        public void reset() {
            // Resets the shared scanner model setting, which also affects what fromPowerType later
            // chooses for Barcode.
            moduleModelConfig.reset();
        }

        @Override
        public Set<ScannerModel> getCapabilities() {
            return moduleModelConfig.getChoices();
        }
    };
    private static final String logTag = "HandleOfBarcodeScanner";

}

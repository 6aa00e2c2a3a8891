/*
 * Drives the barcode scanner through two GPIO lines and exposes its stored settings. init switches
 * the scanner's 3.3 V rail on with the trigger line low and sets the flag that isReady reads;
 * release clears that flag and switches the rail off again. fetchCapabilities claims
 * PowerFunction.Barcode and stop hands it back. start and reset drive xt_uart_start low and high,
 * and both first assert that the claim is held. getConfig returns one fixed callback object whose
 * selections read and write options in BuildModeTable.
 */
package com.ralvivan.iot.support.control.device;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.ShellCheck;
import com.ralvivan.iot.support.shell.ShellLog;
import com.ralvivan.iot.support.handle.BuildModeTable;
import com.ralvivan.iot.support.handle.PowerFunction;

import java.io.IOException;
import java.util.Set;

/**
 * Barcode scanner driver on ttyHS2. Power is tracked by the local flag, while ownership is tracked
 * separately through PowerFunction.Barcode.
 */
final class BarcodeScannerHandle extends ProductManager.DeviceDriver {
    private static final String TAG = "HandleOfBarcodeScanner";

    com.ralvivan.iot.common.prefs.option.PersistentOption<ProductManager.DriverSet.UhfDriver.UhfBuildMode> buildMode = BuildModeTable.lfBuildModes;

    /**
     * Stored scanner model that backs every get, set, reset and candidate query in moduleCallbacks
     * below.
     */
    com.ralvivan.iot.common.prefs.option.PersistentOption<ScannerModel> moduleModel = BuildModeTable.barcodeTriggerModes;

    @Override
    public String getPath() {
        return TtyPort.ttyHS2.getPath();
    }

    @Override
    public int getId() {
        return 9600;
    }

    @Override
    public synchronized void init() {
        // The trigger line is written low before the rail comes up, so the scanner powers on in
        // the same state that start() leaves it in.
        PinPower.xt_uart_start.powerOff();
        PinPower.xt_scan_3v3_en.powerOn();
        // Set only after both pins are written, and under the same lock isReady takes, so no
        // caller can see true partway through init.
        powered = true;
    }

    /**
     * Power flag only; isEnabled does not read it, and stop and fetchCapabilities do not change
     * it.
     */
    private boolean powered = false;

    @Override
    public synchronized boolean isReady() {
        return powered;

    }

    @Override
    public synchronized void release() {
        // The flag is cleared before the rail goes off, so isReady reports false from the moment
        // release begins.
        powered = false;
        PinPower.xt_scan_3v3_en.powerOff();
        if (ShellLog.isEnabled())
            ShellLog.info(TAG, "barcode power off");
    }

    @Override
    public synchronized void start() {
        // start and reset assert that PowerFunction.Barcode is held here before they touch the
        // trigger line.
        ShellCheck.check(isEnabled(), "barcode want to trigOff but not obtained here");
        PinPower.xt_uart_start.powerOff();
    }

    @Override
    public synchronized void reset() {
        ShellCheck.check(isEnabled(), "barcode want to trigOn but not obtained here");
        PinPower.xt_uart_start.powerOn();
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        // Asserts the claim is not already held, so a second call without a stop() in between
        // trips the check; returns whatever set obtain() yields.
        ShellCheck.check(!isEnabled(), "barcode want to obtain but had obtained here");
        return PowerFunction.Barcode.obtain();
    }

    @Override
    public synchronized boolean isEnabled() {
        return PowerFunction.Barcode.isObtained();
    }

    @Override
    public synchronized void stop() {
        ShellCheck.check(isEnabled(), "barcode want to relinquish but not obtained here");
        // Gives up ownership only; the rail and the powered flag are left alone, and release()
        // turns power off.
        PowerFunction.Barcode.release();
    }

    @Override
    public DriverConfig getConfig() {
        return callbacks;
    }

    /**
     * One shared config object returned by every getConfig call; capability selection goes to
     * moduleCallbacks and mode selection to buildModeCallbacks.
     */
    ProductManager.DeviceDriver.DriverConfig callbacks = new DriverConfig() {
        @Override
        public DriverConfig.CapabilitySelection getCapabilitySelection() {
            return moduleCallbacks;
        }

        @Override
        public DriverConfig.ModeSelection getModeSelection() {
            return buildModeCallbacks;
        }
    };

    /**
     * Mode callbacks backed directly by BuildModeTable.barcodeBuildModes; isAvailable reports
     * whether that option holds a value.
     */
    ProductManager.DeviceDriver.DriverConfig.ModeSelection buildModeCallbacks = new DriverConfig.ModeSelection() {
        @Override
        public BuildMode getMode() {
            return BuildModeTable.barcodeBuildModes.get();
        }

        @Override
        public void setMode(BuildMode buildMode) throws IOException {
            BuildModeTable.barcodeBuildModes.set(buildMode);
        }

        @Override
        public boolean isAvailable() {
            return BuildModeTable.barcodeBuildModes.isSet();
        }

        @Override
        public Set<BuildMode> getModes() {
            return BuildModeTable.barcodeBuildModes.getCandidates();
        }
    };


    /**
     * Capability callbacks that all delegate to moduleModel; reset() here resets the stored
     * option, not the scanner hardware.
     */
    DriverConfig.CapabilitySelection moduleCallbacks = new DriverConfig.CapabilitySelection() {


        @Override
        public ScannerModel getCapability() {
            return moduleModel.get();
        }

        @Override
        public void setCapability(ScannerModel model) throws IOException {
            moduleModel.set(model);
        }

        @Override
        public boolean isAvailable() {
            return moduleModel.isSet();
        }

        @Override
        public void reset() {
            moduleModel.reset();
        }

        @Override
        public Set<ScannerModel> getCapabilities() {
            return moduleModel.getCandidates();
        }
    };

}

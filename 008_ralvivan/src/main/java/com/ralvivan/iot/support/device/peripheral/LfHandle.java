/*
 * Handles the Lf function on ttyMSM2_Jecket through the UhfDriver interface. Here setCapability
 * does the power-up that other handles do in open, and start does the power-down. setCapability
 * ignores its model argument, drives gpio_bb2 and gpio_bb3 low, powers bb_ctrl_on and switch_vbat
 * and waits 200 ms; start switches them off again. Ownership goes through FunctionStatement.Lf,
 * with debug logging on obtain, on relinquish and on each isPowered call. The config exposes a
 * mode selection over ModuleOptions.outputModes and a capability selection over
 * ModuleOptions.modelTypes.
 */
package com.ralvivan.iot.support.device.peripheral;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.iot.support.shell.DebugLog;

import java.io.IOException;
import java.util.Set;

final class LfHandle extends UhfDriver {
    private static final String TAG;

    static {
        TAG = "HandleOfLf";
    }

    @Override
    public String getPortName() {
        // Only the port path is given; this handle supplies no speed or framing settings.
        return SerialPortPath.ttyMSM2_Jecket.getPath();
    }

    @Override
    public synchronized void setCapability(ProductManager.DriverSet.UhfDriver.UhfModel model) {
        CountedPin.gpio_bb2.powerOffDirect();
        CountedPin.gpio_bb3.powerOffDirect();
        CountedPin.bb_ctrl_on.powerOnDirect();
        CountedPin.switch_vbat.powerOnDirect();
        // 200 ms wait while holding this handle's monitor.
        SystemClock.sleep(200);
    }

    @Override
    public synchronized void start() {
        // Switches the pins off in the reverse of setCapability's order.
        CountedPin.switch_vbat.powerOffDirect();
        CountedPin.bb_ctrl_on.powerOffDirect();
        CountedPin.gpio_bb2.powerOffDirect();
        CountedPin.gpio_bb3.powerOffDirect();
    }

    @Override
    public synchronized Set<Capability> fetchCapabilities() {
        // Requires Lf not already obtained.
        Checks.check(isPowered() == false, "lf want to obtain but had obtained here");
        Set<Capability> sf = FunctionStatement.Lf.obtain();
        if (DebugLog.isEnabled()) {
            DebugLog.print(TAG, "lfHandle:obtainOrCollision:", sf);
        }

        return sf;
    }

    @Override
    public synchronized void closeDevice() {
        // Requires Lf obtained; the log line after relinquish is written only when debug logging
        // is on.
        Checks.check(isPowered() == true, "lf want to relinquish but not obtained here");
        FunctionStatement.Lf.relinquish();
        if (DebugLog.isEnabled()) {
            DebugLog.print(TAG, "lfHandle:relinquish:isObtainedHere==true,relinquish");
        }

    }

    @Override
    public synchronized boolean isPowered() {
        // fetchCapabilities and closeDevice reenter this method under the same monitor, so their
        // checks also produce this log line.
        boolean isObtainedHere = FunctionStatement.Lf.isObtained();
        if (DebugLog.isEnabled()) {
            DebugLog.print(TAG, "lfHandle:isObtainedHere==", isObtainedHere);
        }
        return isObtainedHere;
    }

    @Override
    public UhfConfig getConfig() {
        return lfHolder;
    }

    /**
     * Built once per handle; getConfig returns this same instance, and both selections read and
     * write ModuleOptions directly.
     */
    UhfConfig lfHolder = new UhfConfig() {
        @Override
        public UhfModeSelection getModeSelection() {
            return lfModeHolder;
        }

        @Override
        public UhfCapabilitySelection getCapabilitySelection() {
            return lfModuleHolder;
        }
    };


    private final UhfConfig.UhfModeSelection lfModeHolder = new UhfConfig.UhfModeSelection() {
        @Override
        public UhfBuildMode getMode() {
            return ModuleOptions.outputModes.get();
        }

        @Override
        public void setMode(UhfBuildMode lfBuildMode) throws IOException {
            ModuleOptions.outputModes.set(lfBuildMode);
        }

        @Override
        public boolean isAvailable() {
            return ModuleOptions.outputModes.isChangeable();
        }

        @Override
        public Set<UhfBuildMode> getModes() {
            // The supported set comes straight from ModuleOptions, with no filtering here.
            return ModuleOptions.outputModes.getSupported();
        }
    };

    /**
     * This capability selection is separate from the driver's own setCapability, which only
     * switches pins; this one reads and writes ModuleOptions.modelTypes.
     */
    UhfConfig.UhfCapabilitySelection lfModuleHolder = new UhfConfig.UhfCapabilitySelection() {
        @Override
        public UhfModel getCapability() {
            return ModuleOptions.modelTypes.get();
        }

        @Override
        public void setCapability(UhfModel lfBuildMode) throws IOException {
            ModuleOptions.modelTypes.set(lfBuildMode);
        }

        @Override
        public boolean isAvailable() {
            return ModuleOptions.modelTypes.isChangeable();
        }

        @Override
        public Set<UhfModel> getCapabilities() {
            return ModuleOptions.modelTypes.getSupported();
        }
    };
}

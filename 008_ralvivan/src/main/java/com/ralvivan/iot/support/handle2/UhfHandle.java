/*
 * Controls the UHF reader on ttyHSL1. open and close drive a mix of direct and counted pins,
 * fetchCapabilities and closeDevice take and release FunctionLock.Uhf, and isPowered reports
 * whether that lock is held. Configuration is exposed through an RfidConfig whose mode and
 * capability selections read and write ModelConfig.uhfBuildModes and ModelConfig.uhfModels.
 */
package com.ralvivan.iot.support.handle2;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.utils.Checks;
import com.ralvivan.iot.support.utils.DebugLog;

import java.io.IOException;
import java.util.Set;

final class UhfHandle extends ProductManager.DriverSet.RfidDriver {

    private static final String TAG = "HandleOfUhf";

    @Override
    public String getPortName() {
        return TtyDevice.ttyHSL1.getPath();
    }

    @Override
    public synchronized void open() {
        // Switches cgp_on directly, raises the battery-switch count, forces the UART switch off,
        // then raises the 5V count. cgp_switch_vbat and cgp_vbus_5v must go through their
        // counters, because a direct powerOn on them fails Checks.require.
        PowerPin.cgp_on.powerOn();
        PowerPin.cgp_switch_vbat.increaseUseCount();
        PowerPin.cgp_uart_switch.powerOff();
        PowerPin.cgp_vbus_5v.increaseUseCount();
        powered = true;

    }

    @Override
    public synchronized void close() {
        // Lowers each counted pin once, matching the raises in open. A close with no earlier open
        // fails the localCount > 0 check in decreaseUseCount.
        PowerPin.cgp_vbus_5v.decreaseUseCount();
        PowerPin.cgp_on.powerOff();
        PowerPin.cgp_switch_vbat.decreaseUseCount();
        powered = false;
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        // Refuses to obtain while the Uhf lock is already held; the returned set is whatever
        // FunctionLock.Uhf.obtain reports.
        Checks.require(!isPowered(), "uhfHandle want to obtain but had obtained here");
        Set<ProductManager.Capability> sf = FunctionLock.Uhf.obtain();
        if (DebugLog.isEnabled()) {
            DebugLog.d(TAG, "uhfHandle:obtainOrCollision:", sf);
        }
        return sf;
    }

    @Override
    public synchronized void closeDevice() {
        if (DebugLog.isEnabled()) {
            DebugLog.d(TAG, "uhfHandle:relinquish");
        }
        // Requires the Uhf lock to be held before releasing it, so an unmatched closeDevice fails
        // instead of freeing another holder's lock.
        Checks.require(isPowered(), "uhfHandle want to relinquish but not obtained here");
        FunctionLock.Uhf.relinquish();
        if (DebugLog.isEnabled()) {
            DebugLog.d(TAG, "uhfHandle:relinquish:isObtainedHere==true,relinquish");
        }
    }

    @Override
    public synchronized boolean isPowered() {
        boolean isObtainedHere = FunctionLock.Uhf.isObtained();
        if (DebugLog.isEnabled()) {
            DebugLog.d(TAG, "uhfHandle:isObtainedHere==", isObtainedHere);
        }
        return isObtainedHere;
    }

    private boolean powered;

    @Override
    public RfidConfig getConfig() {
        return callbacks;
    }

    /**
     * Returns the same two selection objects on every call, and both are backed by shared
     * ModelConfig state.
     */
    private final RfidConfig callbacks = new RfidConfig() {
        @Override
        public RfidModeSelection getModeSelection() {
            return settingsAccess;
        }

        @Override
        public RfidCapabilitySelection getCapabilitySelection() {
            return moduleAccess;
        }
    };

    /**
     * All four operations delegate to ModelConfig.uhfBuildModes. isAvailable reports whether a
     * mode is selected, and any IOException from set reaches the setMode caller.
     */
    private final RfidConfig.RfidModeSelection settingsAccess = new RfidConfig.RfidModeSelection() {
        @Override
        public RfidBuildMode getMode() {
            return ModelConfig.uhfBuildModes.get();
        }

        @Override
        public void setMode(RfidBuildMode uhfConfiguration) throws IOException {
            ModelConfig.uhfBuildModes.set(uhfConfiguration);
        }

        @Override
        public boolean isAvailable() {
            return ModelConfig.uhfBuildModes.isSelected();
        }

        @Override
        public Set<RfidBuildMode> getModes() {
            return ModelConfig.uhfBuildModes.getOptions();
        }
    };

    /**
     * Mirrors the mode selection, but over ModelConfig.uhfModels, choosing which RfidModel is
     * active.
     */
    private final RfidConfig.RfidCapabilitySelection moduleAccess = new RfidConfig.RfidCapabilitySelection() {
        @Override
        public RfidModel getCapability() {
            return ModelConfig.uhfModels.get();
        }

        @Override
        public void setCapability(RfidModel uhfModuleModel) throws IOException {
            ModelConfig.uhfModels.set(uhfModuleModel);
        }

        @Override
        public boolean isAvailable() {
            return ModelConfig.uhfModels.isSelected();
        }

        @Override
        public Set<RfidModel> getCapabilities() {
            return ModelConfig.uhfModels.getOptions();
        }
    };

}

/*
 * Drives the Uhf function on ttyMSM2_Jecket through the RfidDriver interface. open powers
 * bb_5v_on, sets gpio_bb2 and gpio_bb3 high and powers bb_ctrl_on and switch_vbat with no wait
 * afterwards. close turns bb_5v_on off first and the rest in reverse order. Ownership goes through
 * FunctionStatement.Uhf, with checks on obtain and relinquish and debug logging around them. The
 * config exposes a mode selection over ModuleOptions.inputModes and a capability selection over
 * ModuleOptions.moduleModels, both built once per handle.
 */
package com.ralvivan.iot.support.device.peripheral;

import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.RfidDriver;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.iot.support.shell.DebugLog;

import java.io.IOException;
import java.util.Set;

final class UhfHandle extends RfidDriver {
    private static final String TAG;

    static {
        TAG = "HandleOfUhf";
    }

    @Override
    public String getPortName() {
        // Only the path is supplied; this handle sets no speed or framing.
        return SerialPortPath.ttyMSM2_Jecket.getPath();
    }


    @Override
    public synchronized void open() {
        // Same pin pattern as SamCardHandle but without its 100 ms pause, so open returns as soon
        // as the last pin is written.
        CountedPin.bb_5v_on.powerOnDirect();

        CountedPin.gpio_bb2.powerOnDirect();
        CountedPin.gpio_bb3.powerOnDirect();
        CountedPin.bb_ctrl_on.powerOnDirect();
        CountedPin.switch_vbat.powerOnDirect();
    }

    @Override
    public synchronized void close() {
        CountedPin.bb_5v_on.powerOffDirect();
        CountedPin.switch_vbat.powerOffDirect();
        CountedPin.bb_ctrl_on.powerOffDirect();
        CountedPin.gpio_bb2.powerOffDirect();
        CountedPin.gpio_bb3.powerOffDirect();
    }

    @Override
    public synchronized Set<Capability> fetchCapabilities() {
        // Requires Uhf not already obtained; the resulting set is logged when debug logging is on.
        Checks.check(isPowered() == false, "uhfHandle want to obtain but had obtained here");
        Set<Capability> sf = FunctionStatement.Uhf.obtain();
        if (DebugLog.isEnabled()) {
            DebugLog.print(TAG, "uhfHandle:obtainOrCollision:", sf);
        }

        return sf;
    }

    @Override
    public synchronized void closeDevice() {
        // This log line is written before the check, so it appears even when the check rejects the
        // call.
        if (DebugLog.isEnabled()) {
            DebugLog.print(TAG, "uhfHandle:relinquish");
        }

        // Requires Uhf obtained; isPowered is reentered under this monitor and logs its own result
        // too.
        Checks.check(isPowered() == true, "uhfHandle want to relinquish but not obtained here");
        FunctionStatement.Uhf.relinquish();
        if (DebugLog.isEnabled()) {
            DebugLog.print(TAG, "uhfHandle:relinquish:isObtainedHere==true,relinquish");
        }

    }

    @Override
    public synchronized boolean isPowered() {
        boolean isObtainedHere = FunctionStatement.Uhf.isObtained();
        if (DebugLog.isEnabled()) {
            DebugLog.print(TAG, "uhfHandle:isObtainedHere==", isObtainedHere);
        }

        return isObtainedHere;
    }

    @Override
    public RfidConfig getConfig() {
        return uhfHolder;
    }

    /**
     * Returned by getConfig each time; both selections write straight through to ModuleOptions.
     */
    private final RfidConfig uhfHolder = new RfidConfig() {

        @Override
        public RfidModeSelection getModeSelection() {
            return uhfModeHolder;
        }

        @Override
        public RfidCapabilitySelection getCapabilitySelection() {
            return uhfModuleHolder;
        }
    };

    private final RfidConfig.RfidModeSelection uhfModeHolder = new RfidConfig.RfidModeSelection() {
        @Override
        public RfidBuildMode getMode() {
            return ModuleOptions.inputModes.get();
        }

        @Override
        public void setMode(RfidBuildMode uhfConfiguration) throws IOException {
            // No check against getModes or isAvailable is made here before the write.
            ModuleOptions.inputModes.set(uhfConfiguration);
        }

        @Override
        public boolean isAvailable() {
            return ModuleOptions.inputModes.isChangeable();
        }

        @Override
        public Set<RfidBuildMode> getModes() {
            return ModuleOptions.inputModes.getSupported();
        }
    };

    private final RfidConfig.RfidCapabilitySelection uhfModuleHolder = new RfidConfig.RfidCapabilitySelection() {
        @Override
        public RfidModel getCapability() {
            return ModuleOptions.moduleModels.get();
        }

        @Override
        public void setCapability(RfidModel uhfModuleModel) throws IOException {
            // As with the mode, no check against getCapabilities or isAvailable is made here
            // before writing moduleModels.
            ModuleOptions.moduleModels.set(uhfModuleModel);
        }

        @Override
        public boolean isAvailable() {
            return ModuleOptions.moduleModels.isChangeable();
        }

        @Override
        public Set<RfidModel> getCapabilities() {
            return ModuleOptions.moduleModels.getSupported();
        }
    };
}

/*
 * Drives the LF reader, whose wiring depends on a build mode read on every call through the driver
 * set's UHF driver config, not through this handle's own buildModeCallbacks. DefaultAsBuildIn
 * powers the UART supply, the optional enable_lf_v11 pin and the 3.3 V GPIO rail. BuildOut powers
 * the UART supply and the GPIO rail, takes one reference on each counted rail and drives
 * senter_gpio_22 low. Ownership goes to PowerFunction.Lf_Inner or LF_Outer by the same mode. The
 * LF mode and model settings are kept in BuildModeTable.lfBuildModes and lfModels.
 */
package com.ralvivan.iot.support.control.device;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.ShellCheck;
import com.ralvivan.iot.support.shell.ShellLog;
import com.ralvivan.iot.support.handle.BuildModeTable;
import com.ralvivan.iot.support.handle.PowerFunction;

import java.io.IOException;
import java.util.Set;

final class LfHandle extends ProductManager.DriverSet.UhfDriver {
    private static final String TAG = "HandleOfLf";

    com.ralvivan.iot.common.prefs.option.PersistentOption<UhfModel> moduleModel = BuildModeTable.lfModels;

    @Override
    public String getPortName() {
        // Both modes yield ttyHS3. Any other mode throws UnsupportedOperationException, and a null
        // mode throws NullPointerException from the switch itself.
        switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
            case DefaultAsBuildIn:
                return TtyPort.ttyHS3.getPath();
            case BuildOut:
                return TtyPort.ttyHS3.getPath();
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Powers the module for the current mode; the stored model changes only through
     * moduleCallbacks.
     */
    @Override
    public synchronized void setCapability(UhfModel model) {
        switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
            case DefaultAsBuildIn:
                PinPower.senter_vcc_uart_en.powerOn();
                PinPower.senter_uart_sw.powerOff();
                // The pin is switched only when its sysfs node exists, so boards without it skip
                // this step.
                if (PinPower.enable_lf_v11.isAvailable()) {
                    PinPower.enable_lf_v11.powerOn();
                }
                PinPower.senter_gpio_3p3_en.powerOn();
                break;
            case BuildOut:
                PinPower.senter_vcc_uart_en.powerOn();
                PinPower.senter_uart_sw.powerOff();
                PinPower.senter_gpio_3p3_en.powerOn();
                // Counted rails: they stay on while any other holder, such as FarIr, ID card or
                // UHF, still has a reference, and start's BuildOut branch drops these two.
                PinPower.senter_dc_in_en.increaseUseCount();
                PinPower.senter_vbatt_en.increaseUseCount();
                PinPower.senter_gpio_22.powerOff();
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Powers the module down. If the mode changes between setCapability and start, the reference
     * counts become unbalanced.
     */
    @Override
    public synchronized void start() {
        switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
            case DefaultAsBuildIn:
                // Same existence check as on power-up, so a missing node is never written.
                if (PinPower.enable_lf_v11.isAvailable()) {
                    PinPower.enable_lf_v11.powerOff();
                }
                PinPower.senter_gpio_3p3_en.powerOff();
                break;
            case BuildOut:
                PinPower.senter_gpio_3p3_en.powerOff();
                // The counted rails turn off only when the global count reaches zero; for example,
                // if UHF still holds one reference, the count goes from 2 to 1 and the rails stay
                // on.
                PinPower.senter_dc_in_en.decreaseUseCount();
                PinPower.senter_vbatt_en.decreaseUseCount();
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        ShellCheck.check(!isPowered(), "lf want to obtain but had obtained here");
        // An unknown mode returns null here instead of throwing, unlike the power methods above.
        switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
            case DefaultAsBuildIn:
                return PowerFunction.Lf_Inner.obtain();
            case BuildOut:
                return PowerFunction.LF_Outer.obtain();
            default:
                return null;
        }
    }

    @Override
    public synchronized void closeDevice() {
        ShellCheck.check(isPowered(), "lf want to relinquish but not obtained here");
        // For an unknown mode nothing is released, but the debug line below is still logged.
        switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
            case DefaultAsBuildIn:
                PowerFunction.Lf_Inner.release();
                break;
            case BuildOut:
                PowerFunction.LF_Outer.release();
                break;
            default:
                break;
        }
        if (ShellLog.isEnabled())
            ShellLog.debug(TAG, "lfHandle:relinquish:isObtainedHere==true,relinquish");
    }

    @Override
    public synchronized boolean isPowered() {
        // Returns false for any mode other than the two handled.
        switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
            case DefaultAsBuildIn:
                return PowerFunction.Lf_Inner.isObtained();
            case BuildOut:
                return PowerFunction.LF_Outer.isObtained();
            default:
                return false;
        }
    }

    @Override
    public UhfConfig getConfig() {
        return callbacks;
    }

    /**
     * Single config object returned by getConfig, pairing the mode and model callbacks below.
     */
    UhfConfig callbacks = new UhfConfig() {
        @Override
        public UhfConfig.UhfModeSelection getModeSelection() {
            return buildModeCallbacks;
        }

        @Override
        public UhfConfig.UhfCapabilitySelection getCapabilitySelection() {
            return moduleCallbacks;
        }
    };

    /**
     * Writes BuildModeTable.lfBuildModes; the power and ownership methods above read their mode
     * through the UHF driver's selection instead.
     */
    private final UhfConfig.UhfModeSelection buildModeCallbacks = new UhfConfig.UhfModeSelection() {
        @Override
        public UhfBuildMode getMode() {
            return BuildModeTable.lfBuildModes.get();
        }

        @Override
        public void setMode(UhfBuildMode lfBuildMode) throws IOException {
            BuildModeTable.lfBuildModes.set(lfBuildMode);
        }

        @Override
        public boolean isAvailable() {
            return BuildModeTable.lfBuildModes.isSet();
        }

        @Override
        public Set<UhfBuildMode> getModes() {
            return BuildModeTable.lfBuildModes.getCandidates();
        }
    };

    /**
     * These read and write BuildModeTable.lfModels directly rather than through the moduleModel
     * field. Both currently point at the same option.
     */
    UhfConfig.UhfCapabilitySelection moduleCallbacks = new UhfConfig.UhfCapabilitySelection() {
        @Override
        public UhfModel getCapability() {
            return BuildModeTable.lfModels.get();
        }

        @Override
        public void setCapability(UhfModel lfBuildMode) throws IOException {
            BuildModeTable.lfModels.set(lfBuildMode);
        }

        @Override
        public boolean isAvailable() {
            return BuildModeTable.lfModels.isSet();
        }

        @Override
        public Set<UhfModel> getCapabilities() {
            return BuildModeTable.lfModels.getCandidates();
        }
    };

}

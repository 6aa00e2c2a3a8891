/*
 * Drives the UHF RFID reader on ttyHS3. open enables the UART supply with senter_uart_sw low,
 * turns on the 3.3 V GPIO rail, takes one reference on each counted rail and drives senter_gpio_22
 * low; close turns the supplies off and drops the references. Ownership lives in
 * PowerFunction.Uhf, and each claim, release and query is logged when shell logging is on. The
 * mode selection stores its value in BuildModeTable.farIrBuildModes and the model in
 * BuildModeTable.uhfModels.
 */
package com.ralvivan.iot.support.control.device;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.ShellCheck;
import com.ralvivan.iot.support.shell.ShellLog;
import com.ralvivan.iot.support.handle.BuildModeTable;
import com.ralvivan.iot.support.handle.PowerFunction;

import java.io.IOException;
import java.util.Set;

final class UhfHandle extends ProductManager.DriverSet.RfidDriver {
    private static final String TAG = "HandleOfUhf";

    @Override
    public String getPortName() {
        // The port is fixed at ttyHS3 whatever mode is selected.
        return TtyPort.ttyHS3.getPath();
    }

    @Override
    public synchronized void open() {

        PinPower.senter_vcc_uart_en.powerOn();
        PinPower.senter_uart_sw.powerOff();
        PinPower.senter_gpio_3p3_en.powerOn();
        // These counted rails are shared with FarIr, ID card and LF BuildOut. Each open must be
        // followed by one close, or the extra reference keeps the rails on for every user.
        PinPower.senter_dc_in_en.increaseUseCount();
        PinPower.senter_vbatt_en.increaseUseCount();
        PinPower.senter_gpio_22.powerOff();
    }

    @Override
    public synchronized void close() {
        // Only the supplies and counts are undone; senter_uart_sw and senter_gpio_22 keep the
        // levels open set.
        PinPower.senter_vcc_uart_en.powerOff();
        PinPower.senter_gpio_3p3_en.powerOff();
        PinPower.senter_dc_in_en.decreaseUseCount();
        PinPower.senter_vbatt_en.decreaseUseCount();

    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        // Asserts the claim is not already held; isPowered logs here too, so each call writes two
        // debug lines when logging is on.
        ShellCheck.check(!isPowered(), "uhfHandle want to obtain but had obtained here");
        Set<ProductManager.Capability> sf = PowerFunction.Uhf.obtain();
        if (ShellLog.isEnabled())
            ShellLog.debug("HandleOfUhf", "uhfHandle:obtainOrCollision:", sf);
        return sf;
    }


    @Override
    public synchronized void closeDevice() {
        if (ShellLog.isEnabled())
            ShellLog.debug("HandleOfUhf", "uhfHandle:relinquish");
        // The ownership check runs after the first log line, so that entry is written even when
        // the assertion fails.
        ShellCheck.check(isPowered(), "uhfHandle want to relinquish but not obtained here");
        PowerFunction.Uhf.release();
        if (ShellLog.isEnabled())
            ShellLog.debug("HandleOfUhf", "uhfHandle:relinquish:isObtainedHere==true,relinquish");

    }

    @Override
    public synchronized boolean isPowered() {
        // Every query is logged, including the ones made from fetchCapabilities and closeDevice.
        boolean isObtainedHere = PowerFunction.Uhf.isObtained();
        if (ShellLog.isEnabled())
            ShellLog.debug("HandleOfUhf", "uhfHandle:isObtainedHere==", isObtainedHere);
        return isObtainedHere;
    }

    @Override
    public RfidConfig getConfig() {
        return callbacks;
    }

    /**
     * Single config object returned by getConfig, pairing the mode and model callbacks below.
     */
    private final RfidConfig callbacks = new RfidConfig() {

        @Override
        public RfidConfig.RfidModeSelection getModeSelection() {
            return buildModeCallbacks;
        }

        @Override
        public RfidConfig.RfidCapabilitySelection getCapabilitySelection() {
            return moduleCallbacks;
        }
    };

    /**
     * Backed by BuildModeTable.farIrBuildModes, so setting the UHF mode writes that option and
     * getMode reads it back.
     */
    private final RfidConfig.RfidModeSelection buildModeCallbacks = new RfidConfig.RfidModeSelection() {
        @Override
        public RfidBuildMode getMode() {
            return BuildModeTable.farIrBuildModes.get();
        }

        @Override
        public void setMode(RfidBuildMode uhfConfiguration) throws IOException {
            BuildModeTable.farIrBuildModes.set(uhfConfiguration);
        }

        @Override
        public boolean isAvailable() {
            return BuildModeTable.farIrBuildModes.isSet();
        }

        @Override
        public Set<RfidBuildMode> getModes() {
            return BuildModeTable.farIrBuildModes.getCandidates();
        }
    };

    /**
     * Backed by BuildModeTable.uhfModels; isAvailable reports whether a model has been stored.
     */
    private final RfidConfig.RfidCapabilitySelection moduleCallbacks = new RfidConfig.RfidCapabilitySelection() {
        @Override
        public RfidModel getCapability() {
            return BuildModeTable.uhfModels.get();
        }

        @Override
        public void setCapability(RfidModel model) throws IOException {
            BuildModeTable.uhfModels.set(model);
        }

        @Override
        public boolean isAvailable() {
            return BuildModeTable.uhfModels.isSet();
        }

        @Override
        public Set<RfidModel> getCapabilities() {
            return BuildModeTable.uhfModels.getCandidates();
        }
    };
}

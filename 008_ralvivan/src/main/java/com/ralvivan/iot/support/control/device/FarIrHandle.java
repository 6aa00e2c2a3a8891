/*
 * Drives the far-infrared module on ttyHS3. open switches on the UART supply and the 3.3 V GPIO
 * rail, drives senter_uart_sw low and senter_gpio_22 high, and takes one reference on each counted
 * rail; close turns the two supplies off and drops both references. fetchCapabilities claims
 * PowerFunction.FarIr, closeDevice releases it and isPowered reports it. Its only setting, the
 * mode, is stored in BuildModeTable.emptyModes.
 */
package com.ralvivan.iot.support.control.device;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.ShellCheck;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.iot.support.handle.BuildModeTable;
import com.ralvivan.iot.support.handle.PowerFunction;

import java.io.IOException;
import java.util.Set;

/**
 * Far IR driver on ttyHS3, which it shares with the fingerprint, ID card, LF and UHF handles.
 * Ownership through PowerFunction keeps them from being used at the same time.
 */
final class FarIrHandle extends ProductManager.DriverSet.SerialDriver {
    @Override
    public com.ralvivan.support.util.SerialPort.Config getPort() {
        // Opens ttyHS3 at 1200 baud with 8 data bits, the Event parity setting and one stop bit.
        return SerialPort.Config.create(TtyPort.ttyHS3.getPath(), 1200, 386,
                com.ralvivan.support.util.serial.SerialSettings.CharSize.CSize8,
                com.ralvivan.support.util.serial.SerialSettings.Parity.Event,
                com.ralvivan.support.util.serial.SerialSettings.StopBits.StopBits1);
    }

    @Override
    public synchronized void open() {
        PinPower.senter_vcc_uart_en.powerOn();
        // Driven low here, as the UHF, ID card-free LF and UHF paths do; the fingerprint handle
        // drives this line high instead.
        PinPower.senter_uart_sw.powerOff();
        PinPower.senter_gpio_3p3_en.powerOn();
        // Counted rails: only the first holder across all users switches them on, so each increase
        // here must be matched by the decrease in close.
        PinPower.senter_dc_in_en.increaseUseCount();
        PinPower.senter_vbatt_en.increaseUseCount();
        PinPower.senter_gpio_22.powerOn();
    }

    @Override
    public synchronized void close() {
        // close undoes the supplies and counts only; senter_uart_sw and senter_gpio_22 keep the
        // levels open set.
        PinPower.senter_vcc_uart_en.powerOff();
        PinPower.senter_gpio_3p3_en.powerOff();
        PinPower.senter_dc_in_en.decreaseUseCount();
        PinPower.senter_vbatt_en.decreaseUseCount();

    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        // Asserts the claim is not already held before obtaining it, so two calls without
        // closeDevice in between trip the check.
        ShellCheck.check(!isPowered(), "FarIr want to obtain but had obtained here");
        return PowerFunction.FarIr.obtain();
    }

    @Override
    public synchronized void closeDevice() {
        // Asserts the claim is held before releasing it.
        ShellCheck.check(isPowered(), "FarIr want to relinquish but not obtained here");
        PowerFunction.FarIr.release();
    }

    @Override
    public synchronized boolean isPowered() {
        return PowerFunction.FarIr.isObtained();
    }

    @Override
    public SerialConfig getConfig() {
        return callbacks;
    }

    /**
     * Only mode selection is offered; there is no capability selection on a serial config.
     */
    private final SerialConfig callbacks = new SerialConfig() {
        @Override
        public SerialConfig.SerialModeSelection getModeSelection() {
            return buildModeCallbacks;
        }
    };

    private final SerialConfig.SerialModeSelection buildModeCallbacks = new SerialConfig.SerialModeSelection() {

        @Override
        public SerialBuildMode getMode() {
            // Reads and writes BuildModeTable.emptyModes; isAvailable reports whether a mode has
            // been stored.
            return BuildModeTable.emptyModes.get();
        }

        @Override
        public void setMode(SerialBuildMode farIrBuildMode) throws IOException {
            BuildModeTable.emptyModes.set(farIrBuildMode);
        }

        @Override
        public boolean isAvailable() {
            return BuildModeTable.emptyModes.isSet();
        }
    };

}

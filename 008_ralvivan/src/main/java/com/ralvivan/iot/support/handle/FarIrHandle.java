/*
 * Serial driver for the FarIr function. getPort builds a port config, open and close switch power
 * pins, and fetchCapabilities, closeDevice and isPowered arbitrate PowerFunction.FarIr. The config
 * facade exposes only a mode selection backed by BuildModeTable.emptyModes.
 */
package com.ralvivan.iot.support.handle;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.Assertions;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.serial.SerialOptions;

import java.io.IOException;
import java.util.Set;

final class FarIrHandle extends ProductManager.DriverSet.SerialDriver {
    @Override
    public SerialPort.Config getPort() {
        // Builds a new Config on every call, on the same tty path that IdcardHandle uses.
        return SerialPort.Config.create(TtyPort.ttyHSL3.getPath(), 1200, 386, SerialOptions.CharSize.CSize8,
                SerialOptions.Parity.Event, SerialOptions.StopBits.StopBits1);
    }

    @Override
    public synchronized void open() {
        PowerPin.senter_gpio_3p3_en.powerOnDirect();
        // These two pins go through acquire and release rather than direct switching, and close
        // releases them. IdcardHandle acquires the same two pins, so each open must be matched by
        // one close.
        PowerPin.senter_dc_in_en.acquire();
        PowerPin.senter_vbatt_en.acquire();
        // Sets gpio_22 on, where IdcardHandle sets it off. close does not reset this pin.
        PowerPin.senter_gpio_22.powerOnDirect();
    }

    @Override
    public synchronized void close() {
        PowerPin.senter_gpio_3p3_en.powerOffDirect();
        PowerPin.senter_dc_in_en.release();
        PowerPin.senter_vbatt_en.release();
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        // Fails if already held. A non-empty result lists the blocking capabilities and means
        // FarIr was not taken.
        Assertions.check(!isPowered(), "FarIr want to obtain but had obtained here");
        return PowerFunction.FarIr.obtain();
    }

    @Override
    public synchronized void closeDevice() {
        Assertions.check(isPowered(), "FarIr want to relinquish but not obtained here");
        // Must follow a successful fetchCapabilities, otherwise the assertion fails.
        PowerFunction.FarIr.release();
    }

    @Override
    public synchronized boolean isPowered() {
        return PowerFunction.FarIr.isObtained();
    }

    @Override
    public ProductManager.DriverSet.SerialDriver.SerialConfig getConfig() {
        return facade;
    }

    /**
     * The facade exposes only a mode selection, with no getModes.
     */
    private final SerialConfig facade = new SerialConfig() {
        @Override
        public SerialModeSelection getModeSelection() {
            return buildModeConfig;
        }
    };
    private final SerialConfig.SerialModeSelection buildModeConfig = new SerialConfig.SerialModeSelection() {
        @Override
        public SerialBuildMode getMode() {
            return BuildModeTable.emptyModes.get();
        }

        @Override
        public void setMode(SerialBuildMode farIrBuildMode) throws IOException {
            BuildModeTable.emptyModes.set(farIrBuildMode);
        }

        @Override
        public boolean isAvailable() {
            return BuildModeTable.emptyModes.isFixed();
        }
    };
}

/*
 * Drives one peripheral over the ttyMSM2_Jecket serial port. open and close switch the shared
 * board pins through CountedPin's direct calls, while fetchCapabilities, closeDevice and isPowered
 * track ownership through FunctionStatement.FarIr. The pin work and the ownership work are
 * separate: open does not obtain, and fetchCapabilities powers nothing. The config exposes a
 * single mode selection backed by ModuleOptions.emptyTypesB.
 */
package com.ralvivan.iot.support.device.peripheral;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.SerialDriver;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.serial.SerialParams;

import java.io.IOException;
import java.util.Set;

final class FarIrHandle extends SerialDriver {
    @Override
    public SerialPort.Settings getPort() {
        // 1200 baud, 8 data bits, Parity.Event and one stop bit, on the same port that several
        // other handles here also use.
        return SerialPort.Settings.of(SerialPortPath.ttyMSM2_Jecket.getPath(), 1200, 386, SerialParams.CharSize.CSize8, SerialParams.Parity.Event, SerialParams.StopBits.StopBits1);
    }

    @Override
    public synchronized void open() {
        // gpio_bb2 and gpio_bb3 both go low here; the handles sharing this port differ mainly in
        // how they set these two lines.
        CountedPin.gpio_bb2.powerOffDirect();
        CountedPin.gpio_bb3.powerOffDirect();
        CountedPin.bb_ctrl_on.powerOnDirect();
        CountedPin.switch_vbat.powerOnDirect();
        // Blocks the caller for 500 ms after powering, while holding this handle's monitor.
        SystemClock.sleep(500);
    }

    @Override
    public synchronized void close() {
        // Pins go off in the reverse of open's order, ending with both select lines low.
        CountedPin.switch_vbat.powerOffDirect();
        CountedPin.bb_ctrl_on.powerOffDirect();
        CountedPin.gpio_bb2.powerOffDirect();
        CountedPin.gpio_bb3.powerOffDirect();
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        // Obtaining twice is rejected: the check requires that FarIr is not yet obtained.
        Checks.check(isPowered() == false, "FarIr want to obtain but had obtained here");
        return FunctionStatement.FarIr.obtain();
    }

    @Override
    public synchronized void closeDevice() {
        Checks.check(isPowered() == true, "FarIr want to relinquish but not obtained here");
        FunctionStatement.FarIr.relinquish();
    }

    @Override
    public synchronized boolean isPowered() {
        return FunctionStatement.FarIr.isObtained();
    }

    @Override
    public SerialConfig getConfig() {
        return modeHolder;
    }

    /**
     * The config and its mode selection are built once per handle and returned on every getConfig
     * call.
     */
    private final SerialConfig modeHolder = new SerialConfig() {
        @Override
        public SerialModeSelection getModeSelection() {
            return serialModeHolder;
        }
    };

    private final SerialConfig.SerialModeSelection serialModeHolder = new SerialConfig.SerialModeSelection() {
        @Override
        public SerialBuildMode getMode() {
            return ModuleOptions.emptyTypesB.get();
        }

        @Override
        public void setMode(SerialBuildMode farIrBuildMode) throws IOException {
            // Writes straight through to ModuleOptions; isAvailable reports whether that option
            // can be changed.
            ModuleOptions.emptyTypesB.set(farIrBuildMode);
        }

        @Override
        public boolean isAvailable() {
            return ModuleOptions.emptyTypesB.isChangeable();
        }
    };
}

/*
 * Drives the far-infrared module over a serial path it shares with other modules, powering it
 * through GPIO pins in open and switching pins off in close. Power ownership goes through the
 * FunctionPowerStatement.FarIr flag. Its only mode option is read and written through
 * BuildModes.farIrBuildMode.
 */
package com.ralvivan.iot.support.device.st917;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.serial.SerialFormat;

import java.io.IOException;
import java.util.Set;

class FarIrHandle extends ProductManager.DriverSet.SerialDriver {

    @Override
    public SerialPort.Setting getPort() {
        // IdcardHandle also uses ttysWK2_Uhf_FarIr, and so does LfHandle in BuildOut mode. The
        // conflict table pairs FarIr with neither Uhf nor Idcard.
        return SerialPort.Setting.of(
                TtysWkPort.ttysWK2_Uhf_FarIr.getDevicePath(),//
                1200, //
                386,//
                SerialFormat.CharSize.CSize8,//
                SerialFormat.Parity.Event,//
                SerialFormat.StopBits.StopBits1);
    }

    @Override
    public synchronized void open() {
        GpioPin.XT_SCAN_EN.set(true);
        GpioPin.XT_VBAT_OUT_EN.set(true);
        GpioPin.XT_GPIO_112.set(true);
    }

    @Override
    public synchronized void close() {
        // Holding the shared lock keeps the Barcode check and the pin write together, since
        // Barcode's obtain and relinquish need this same lock.
        FunctionPowerStatement.lock.acquire();
        try {
            // the scan power source is shared with the barcode module
            if (!FunctionPowerStatement.Barcode.isLocked()) {
                GpioPin.XT_SCAN_EN.set(false);
            }
            // XT_GPIO_112 is lowered whatever the barcode state; IdcardHandle.open also forces
            // this pin low.
            GpioPin.XT_GPIO_112.set(false);
        } finally {
            FunctionPowerStatement.lock.release();
        }
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        // An empty result covers three cases: no clash was found, the flag was already held, or
        // tryLock failed. Use isPowered to confirm that the flag was taken.
        return FunctionPowerStatement.FarIr.obtain();
    }

    @Override
    public synchronized void closeDevice() {
        if (FunctionPowerStatement.FarIr.isObtained()) {
            FunctionPowerStatement.FarIr.relinquish();
        }
    }

    @Override
    public synchronized boolean isPowered() {
        return FunctionPowerStatement.FarIr.isObtained();
    }

    @Override
    public SerialConfig getConfig() {
        return serialConfig;
    }

    private final SerialConfig serialConfig = new SerialConfig() {
        @Override
        public SerialModeSelection getModeSelection() {
            return serialModeSelection;
        }
    };

    private final SerialConfig.SerialModeSelection serialModeSelection = new SerialConfig.SerialModeSelection() {
        @Override
        public SerialBuildMode getMode() {
            return BuildModes.farIrBuildMode.get();
        }

        @Override
        public void setMode(SerialBuildMode farIrBuildMode) throws IOException {
            BuildModes.farIrBuildMode.set(farIrBuildMode);
        }

        @Override
        public boolean isAvailable() {
            return BuildModes.farIrBuildMode.isConfigurable();
        }
    };
}

/*
 * Drives the fingerprint module on ttysWK1_FingerPrintOnly. open and close switch the
 * XT_VCC_3V3_EN supply, and power ownership goes through the FunctionPowerStatement.FingerPrint
 * flag. getConfig returns null, so the module has no configurable modes.
 */
package com.ralvivan.iot.support.device.st917;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

class FingerPrintHandle extends ProductManager.DriverSet.ExpanderDriver {
    @Override
    public SerialPort.Setting getPort() {
        return SerialPort.Setting.of(
                TtysWkPort.ttysWK1_FingerPrintOnly.getDevicePath(),//
                115200,//
                386);//
    }

    @Override
    public synchronized void open() {
        GpioPin.XT_VCC_3V3_EN.set(true);
    }

    @Override
    public synchronized void close() {
        GpioPin.XT_VCC_3V3_EN.set(false);
    }

    @Override
    public ExpanderConfig getConfig() {
        return null;
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        // The conflict table marks FingerPrint as parallel with all six other functions. The only
        // clash this can report is FingerPrint's own flag being blocked.
        return FunctionPowerStatement.FingerPrint.obtain();
    }

    @Override
    public synchronized void closeDevice() {
        if (FunctionPowerStatement.FingerPrint.isObtained()) {
            FunctionPowerStatement.FingerPrint.relinquish();
        }
    }

    @Override
    public synchronized boolean isPowered() {
        return FunctionPowerStatement.FingerPrint.isObtained();
    }
}

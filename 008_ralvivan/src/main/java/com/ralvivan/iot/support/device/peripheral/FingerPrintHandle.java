/*
 * Fingerprint driver with no port and no config: open always throws UnsupportedOperationException,
 * and close does nothing. Ownership still works through FunctionStatement.FingerPrint.
 * fetchCapabilities requires the function not yet obtained, and closeDevice requires it obtained.
 */
package com.ralvivan.iot.support.device.peripheral;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.ExpanderDriver;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

final class FingerPrintHandle extends ExpanderDriver {
    @Override
    public SerialPort.Settings getPort() {
        // Null port, so callers get no serial settings from this handle.
        return null;
    }

    @Override
    public synchronized void open() {
        throw new UnsupportedOperationException("The current SDK version is too old,please contact company for updating the SDK");
    }

    @Override
    public synchronized void close() {

    }

    @Override
    public ExpanderConfig getConfig() {
        return null;
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        Checks.check(isPowered() == false, "FingerPrint want to obtain but had obtained here");
        return FunctionStatement.FingerPrint.obtain();
    }

    @Override
    public synchronized void closeDevice() {
        Checks.check(isPowered() == true, "FingerPrint want to relinquish but not obtained here");
        FunctionStatement.FingerPrint.relinquish();
    }

    @Override
    public synchronized boolean isPowered() {
        return FunctionStatement.FingerPrint.isObtained();
    }
}

/*
 * Switches the fingerprint peripheral by driving xt_lf_en and tracks its ownership through the
 * FunctionPowerStatement looked up for Capability.FingerPrint. It has no serial parameters or
 * config: getPort and getConfig both return null. Each ownership method logs at error level when
 * logging is enabled.
 */
package com.ralvivan.iot.support.f.peripheral;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.Log;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

final class FingerPrintHandle extends com.ralvivan.iot.support.control.ProductManager.DriverSet.ExpanderDriver {
    @Override
    public SerialPort.Params getPort() {
        return null;
    }

    @Override
    public synchronized void open() {
        // Only this one line is toggled, with no UART routing and no statementLock, although
        // FarIrHandle drives the same xt_lf_en line under that lock.
        SysfsGpio.xt_lf_en.set(true);
    }

    @Override
    public synchronized void close() {
        SysfsGpio.xt_lf_en.set(false);
    }

    @Override
    public ExpanderConfig getConfig() {
        return null;
    }

    private static final String logTag = "FunctionHandleOfFingerPrint";

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        if (Log.isEnabled())
            Log.e(logTag, "fingerPrintHandle:obtainOrCollision");
        // The statement is looked up anew on each call instead of being kept in a field.
        FunctionPowerStatement uhfFunctionStatement = FunctionPowerStatement.fromPowerType(ProductManager.Capability.FingerPrint);
        return uhfFunctionStatement.obtain();
    }

    @Override
    public synchronized void closeDevice() {
        if (Log.isEnabled())
            Log.e(logTag, "fingerPrintHandle:relinquish");
        FunctionPowerStatement uhfFunctionStatement = FunctionPowerStatement.fromPowerType(ProductManager.Capability.FingerPrint);
        // Releasing only when held makes repeated closeDevice calls harmless.
        if (uhfFunctionStatement.isHeld()) {
            uhfFunctionStatement.release();
        }
    }

    @Override
    public synchronized boolean isPowered() {
        if (Log.isEnabled())
            Log.e(logTag, "fingerPrintHandle:isObtainedHere");
        return FunctionPowerStatement.fromPowerType(ProductManager.Capability.FingerPrint).isHeld();
    }
}

/*
 * Drives the HfB function on ttysWK3_LfOnly, powered by XT_LF_EN, which is the same pin LfHandle
 * raises in built-in mode. Power ownership goes through the FunctionPowerStatement.HfB flag.
 */
package com.ralvivan.iot.support.device.st917;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

class HfHandle extends ProductManager.DriverSet.LaserRangingDriver {
    /**
     * Built once per instance, so getPort returns the same Setting object on every call.
     */
    private final SerialPort.Setting serialPort = SerialPort.Setting.of(TtysWkPort.ttysWK3_LfOnly.getDevicePath(), 115200, 386);

    @Override
    public SerialPort.Setting getPort() {
        return serialPort;
    }

    @Override
    public synchronized void open() {
        GpioPin.XT_LF_EN.set(true);
    }

    @Override
    public synchronized void close() {
        GpioPin.XT_LF_EN.set(false);
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        // ConflictTable does not mark HfB as parallel with Lf, so a blocked Lf flag is returned
        // here as a clash.
        return FunctionPowerStatement.HfB.obtain();
    }

    @Override
    public synchronized void closeDevice() {
        if (FunctionPowerStatement.HfB.isObtained()) {
            FunctionPowerStatement.HfB.relinquish();
        }

    }

    @Override
    public synchronized boolean isPowered() {
        return FunctionPowerStatement.HfB.isObtained();
    }
}

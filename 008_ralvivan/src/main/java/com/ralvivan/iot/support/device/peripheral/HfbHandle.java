/*
 * Drives the peripheral on the ttyXRM0_Rfid port at 115200 baud, switching only rfid_on in open
 * and close. Unlike most handles here it makes no obtained-state checks: fetchCapabilities obtains
 * HfB unconditionally, and closeDevice relinquishes only when HfB is obtained.
 */
package com.ralvivan.iot.support.device.peripheral;

import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.LaserRangingDriver;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

final class HfbHandle extends LaserRangingDriver {
    private static final String TAG;

    static {
        TAG = "HandleOfHfB";
    }

    /**
     * Built once when the handle is created, so getPort returns the same settings object each
     * time.
     */
    private final SerialPort.Settings serialConfig = SerialPort.Settings.of(SerialPortPath.ttyXRM0_Rfid.getPath(), 115200, 386);

    @Override
    public SerialPort.Settings getPort() {
        return serialConfig;
    }

    @Override
    public synchronized void open() {
        CountedPin.rfid_on.powerOnDirect();
    }

    @Override
    public synchronized void close() {
        CountedPin.rfid_on.powerOffDirect();
    }

    @Override
    public synchronized Set<Capability> fetchCapabilities() {
        return FunctionStatement.HfB.obtain();
    }

    @Override
    public synchronized void closeDevice() {
        // Because of the isObtained guard, calling closeDevice when nothing is obtained just
        // returns.
        if (FunctionStatement.HfB.isObtained()) {

            FunctionStatement.HfB.relinquish();
        }
    }

    @Override
    public synchronized boolean isPowered() {
        return FunctionStatement.HfB.isObtained();
    }


}

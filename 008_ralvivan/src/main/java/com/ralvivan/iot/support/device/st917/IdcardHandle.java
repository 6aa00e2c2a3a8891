/*
 * Drives the ID card reader on the serial path it shares with FarIr. open and close switch
 * XT_DC_IN_EN and XT_VBAT_OUT_EN, and power ownership goes through the
 * FunctionPowerStatement.Idcard flag. Unlike the other handles, it states preconditions on
 * fetchCapabilities and closeDevice through Checks.require.
 */
package com.ralvivan.iot.support.device.st917;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.util.Checks;
import com.ralvivan.iot.support.util.DebugLog;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

final class IdcardHandle extends ProductManager.DriverSet.LaserMeterDriver {
    private final static String TAG = "HandleOfIdcard";

    IdcardHandle() {
        super();
    }

    @Override
    public SerialPort.Setting getPort() {
        // Passes null for the three format arguments, which FarIrHandle fills in for the same
        // path.
        return SerialPort.Setting.of(TtysWkPort.ttysWK2_Uhf_FarIr.getDevicePath(), 115200, 386, null, null, null);
    }

    @Override
    public synchronized void open() {
        GpioPin.XT_DC_IN_EN.set(true);
        GpioPin.XT_VBAT_OUT_EN.set(true);
        // XT_GPIO_112 is driven low here, whereas FarIrHandle.open drives it high. The thread then
        // sleeps for 100 ms before open returns.
        GpioPin.XT_GPIO_112.set(false);
        SystemClock.sleep(100);
    }

    @Override
    public synchronized void close() {
        GpioPin.XT_DC_IN_EN.set(false);
        GpioPin.XT_VBAT_OUT_EN.set(false);
    }


    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {

        // Precondition: the Idcard flag must not already be held here. If it were, obtain would
        // return an empty set anyway.
        Checks.require(!isPowered(), "HandleOfIdcard want to obtain but had obtained here");
        Set<ProductManager.Capability> ret = FunctionPowerStatement.Idcard.obtain();
        if (DebugLog.isEnabled())
            DebugLog.debug(TAG, "HandleOfIdcard:obtainOrCollision:", ret);
        return ret;
    }

    @Override
    public synchronized void closeDevice() {
        // This mirrors the precondition in fetchCapabilities: closeDevice is expected only while
        // the flag is held, and the isObtained test below repeats that check.
        Checks.require(isPowered(), "HandleOfIdcard want to relinquish but not obtained here");
        FunctionPowerStatement fs = FunctionPowerStatement.fromFunction(ProductManager.Capability.Idcard);
        if (fs.isObtained()) {
            fs.relinquish();
        }
    }

    @Override
    public synchronized boolean isPowered() {
        return FunctionPowerStatement.Idcard.isObtained();
    }

}

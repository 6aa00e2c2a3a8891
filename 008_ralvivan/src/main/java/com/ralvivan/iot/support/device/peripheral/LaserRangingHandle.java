/*
 * Drives the LaserRanging function on ttyMSM2_Jecket at 19200 baud, 8 bits, Parity.Non and one
 * stop bit. open sets gpio_bb2 high and gpio_bb3 low, powers bb_ctrl_on and switch_vbat, then
 * waits 100 ms; close turns them off in reverse. Ownership goes through
 * FunctionStatement.LaserRanging, and the obtained set is logged when debug logging is on.
 */
package com.ralvivan.iot.support.device.peripheral;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.SamCardDriver;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.iot.support.shell.DebugLog;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.serial.SerialParams;

import java.util.Set;

final class LaserRangingHandle extends SamCardDriver {
    private static final String TAG = "HandleOfLaserRanging";

    @Override
    public SerialPort.Settings getPort() {
        return SerialPort.Settings.of(SerialPortPath.ttyMSM2_Jecket.getPath(), 19200, 386, SerialParams.CharSize.CSize8, SerialParams.Parity.Non, SerialParams.StopBits.StopBits1);
    }

    @Override
    public synchronized void open() {
        CountedPin.gpio_bb2.powerOnDirect();
        // Same select-line pattern as LaserIrMeterHandle; only the serial settings and the length
        // of the wait differ.
        CountedPin.gpio_bb3.powerOffDirect();
        CountedPin.bb_ctrl_on.powerOnDirect();
        CountedPin.switch_vbat.powerOnDirect();
        SystemClock.sleep(100);
    }

    @Override
    public synchronized void close() {
        CountedPin.switch_vbat.powerOffDirect();
        CountedPin.bb_ctrl_on.powerOffDirect();
        CountedPin.gpio_bb2.powerOffDirect();
        CountedPin.gpio_bb3.powerOffDirect();

    }

    @Override
    public synchronized Set<Capability> fetchCapabilities() {
        // Requires LaserRanging not already obtained before obtaining.
        Checks.check(isPowered() == false, "LaserRanging want to obtain but had obtained here");
        Set<Capability> ret = FunctionStatement.LaserRanging.obtain();

        if (DebugLog.isEnabled()) {
            DebugLog.print(TAG, "LaserRanging:obtainOrCollision:", ret);
        }
        return ret;
    }

    @Override
    public synchronized void closeDevice() {
        Checks.check(isPowered() == true, "LaserRanging want to relinquish but not obtained here");
        // Fetched by capability; the extra isObtained test repeats what the check above already
        // required.
        FunctionStatement uhfFunctionStatement = FunctionStatement.forFunction(Capability.LaserRanging);
        if (uhfFunctionStatement.isObtained()) {
            uhfFunctionStatement.relinquish();
        }
    }

    @Override
    public synchronized boolean isPowered() {
        return FunctionStatement.LaserRanging.isObtained();
    }

}

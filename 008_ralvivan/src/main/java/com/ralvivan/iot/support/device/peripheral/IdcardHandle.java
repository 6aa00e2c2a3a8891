/*
 * Drives the Idcard function over ttyMSM2_Jecket at 115200 baud. It switches bb_ctrl_on, bb_5v_on
 * and switch_vbat and leaves the gpio_bb2 and gpio_bb3 select lines untouched. Ownership goes
 * through FunctionStatement.Idcard, and fetchCapabilities logs the obtained set when debug logging
 * is on.
 */
package com.ralvivan.iot.support.device.peripheral;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.LaserMeterDriver;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.iot.support.shell.DebugLog;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

final class IdcardHandle extends LaserMeterDriver {
    private static final String TAG = "HandleOfIdcard";

    @Override
    public SerialPort.Settings getPort() {
        // Character size, parity and stop bits are passed as null instead of the explicit values
        // other handles on this port give.
        return SerialPort.Settings.of(SerialPortPath.ttyMSM2_Jecket.getPath(), 115200, 386, null, null, null);
    }

    @Override
    public synchronized void open() {
        CountedPin.bb_ctrl_on.powerOnDirect();
        CountedPin.bb_5v_on.powerOnDirect();
        CountedPin.switch_vbat.powerOnDirect();
        // A 100 ms pause after powering, held under the handle's monitor.
        SystemClock.sleep(100);
    }

    @Override
    public synchronized void close() {
        CountedPin.bb_5v_on.powerOffDirect();
        CountedPin.switch_vbat.powerOffDirect();
        CountedPin.bb_ctrl_on.powerOffDirect();
    }


    @Override
    public synchronized Set<Capability> fetchCapabilities() {
        // Requires Idcard not already obtained.
        Checks.check(isPowered() == false, "HandleOfIdcard want to obtain but had obtained here");
        Set<Capability> ret = FunctionStatement.Idcard.obtain();

        if (DebugLog.isEnabled()) {
            DebugLog.print(TAG, "HandleOfIdcard:obtainOrCollision:", ret);
        }
        return ret;
    }

    @Override
    public synchronized void closeDevice() {
        Checks.check(isPowered() == true, "HandleOfIdcard want to relinquish but not obtained here");
        // Looks the statement up by capability instead of using the Idcard constant, and
        // relinquishes only if it is obtained, which the check above has already required.
        FunctionStatement statement = FunctionStatement.forFunction(Capability.Idcard);
        if (statement.isObtained()) {
            statement.relinquish();
        }
    }

    @Override
    public synchronized boolean isPowered() {
        return FunctionStatement.Idcard.isObtained();
    }

}

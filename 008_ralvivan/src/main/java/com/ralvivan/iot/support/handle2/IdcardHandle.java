/*
 * Powers the ID card reader's rails and manages its Idcard function lock. open and close switch
 * the pins and rail counts. fetchCapabilities takes the lock and reports collisions, and
 * closeDevice gives it back. getPort names the reader's serial line.
 */
package com.ralvivan.iot.support.handle2;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.LaserMeterDriver;
import com.ralvivan.iot.support.util.Checks;
import com.ralvivan.iot.support.util.Logs;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

final class IdcardHandle extends LaserMeterDriver {
    private static final String TAG = "HandleOfIdcard";





    @Override
    synchronized
    public void open() {
        {
            PowerPin.cgp_on.powerOn();
            // The shared rails are use-counted, so close has to decrease exactly the same rails
            // it increased here.
            PowerPin.cgp_switch_vbat.increaseUseCount();
            // The UART switch pin is driven off here, and close leaves it unchanged.
            PowerPin.cgp_uart_switch.powerOff();


        }
        {
            PowerPin.cgp_vbus_5v.increaseUseCount();
        }
        // open returns only after a fixed 100 ms pause that follows the power changes.
        SystemClock.sleep(100);

    }

    @Override
    synchronized
    public void close() {
        PowerPin.cgp_vbus_5v.decreaseUseCount();
        PowerPin.cgp_on.powerOff();
        PowerPin.cgp_switch_vbat.decreaseUseCount();
    }

    @Override
    synchronized
    public Set<Capability> fetchCapabilities() {
        Checks.check(!isPowered(), "HandleOfIdcard want to obtain but had obtained here");
        final Set<Capability> ret = FunctionLock.Idcard.obtain();
        if (Logs.isEnabled()) {
            Logs.debug(TAG, "HandleOfIdcard:obtainOrCollision:", ret);
        }
        return ret;
    }

    @Override
    synchronized
    public void closeDevice() {
        Checks.check(isPowered(), "HandleOfIdcard want to relinquish but not obtained here");
        // fromPowerType(Capability.Idcard) yields FunctionLock.Idcard. The extra isObtained test
        // means the release happens only when this caller holds the lock.
        final FunctionLock f = FunctionLock.fromPowerType(Capability.Idcard);
        if (f.isObtained()) f.relinquish();
    }

    @Override
    synchronized
    public boolean isPowered() {

        return FunctionLock.Idcard.isObtained();
    }

    @Override
    public SerialPort.Config getPort() {

        return SerialPort.Config.create(TtyDevice.ttyHSL1.getPath(), 115200, 386, null, null, null);
    }


}

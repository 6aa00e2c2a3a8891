package com.ralvivan.iot.support.handle2;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.IdcardDriver;
import com.ralvivan.iot.support.util.Checks;
import com.ralvivan.iot.support.util.Logs;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

/**
 * Id card reader. It shares the cgp power and 5V lines with the LF build-out mode through use
 * counts.
 */
final class IdcardHandle extends IdcardDriver {
    private static final String TAG = "HandleOfIdcard";





    @Override
    synchronized
    public void powerOn() {
        {
            GpioPin.cgp_on.powerOn();
            // The shared rails are use-counted, so powerOff has to decrease exactly the same rails
            // it increased here.
            GpioPin.cgp_switch_vbat.increaseUseCount();
            GpioPin.cgp_uart_switch.powerOff();


        }
        {
            GpioPin.cgp_vbus_5v.increaseUseCount();
        }
        // Waits 100 ms after power-up before it returns.
        SystemClock.sleep(100);

    }

    @Override
    synchronized
    public void powerOff() {
        GpioPin.cgp_vbus_5v.decreaseUseCount();
        GpioPin.cgp_on.powerOff();
        GpioPin.cgp_switch_vbat.decreaseUseCount();
    }

    @Override
    synchronized
    public Set<Capability> obtain() {
        Checks.check(!isObtained(), "HandleOfIdcard want to obtain but had obtained here");
        final Set<Capability> ret = FunctionLock.Idcard.obtain();
        if (Logs.isEnabled()) {
            Logs.debug(TAG, "HandleOfIdcard:obtainOrCollision:", ret);
        }
        return ret;
    }

    @Override
    synchronized
    public void relinquish() {
        Checks.check(isObtained(), "HandleOfIdcard want to relinquish but not obtained here");
        // fromPowerType(Idcard) always gives Idcard, so this is the same lock that obtain took.
        final FunctionLock f = FunctionLock.fromPowerType(Capability.Idcard);
        if (f.isObtained()) f.relinquish();
    }

    @Override
    synchronized
    public boolean isObtained() {

        return FunctionLock.Idcard.isObtained();
    }

    @Override
    public SerialPort.Config portConfig() {

        // Always uses ttyHSL1 at 115200 baud. The other arguments are passed through as they are.
        return SerialPort.Config.create(TtyDevice.ttyHSL1.getPath(), 115200, 386, null, null, null);
    }


}

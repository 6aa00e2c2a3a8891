/*
 * Controls the built-in UHF reader. open and close switch the same rail and pins that LfHandle
 * uses. fetchCapabilities, closeDevice and isPowered claim, release and query the Uhf_Inner power
 * function. Unlike the LF and barcode handles, claiming twice or releasing without a claim fails a
 * state check instead of being ignored.
 */
package com.ralvivan.iot.support.f.pin;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.iot.support.shell.Logger;

import java.util.Set;

/**
 * UHF与LF不能同时上电，如要合理使用，请在方法内控制lock
 */
final class UhfHandle extends ProductManager.DriverSet.RfidDriver {
    private static final String TAG = "HandleOfUhf";

    @Override
    public String getPortName() {
        return SerialPortPath.ttyHSL0_Uhf.getPath();// 内置Uhf与Lf使用同一串口
    }

    @Override
    public synchronized boolean isPowered() {
        boolean isObtainedHere = PowerFunction.Uhf_Inner.isHeldHere();
        if (Logger.isEnabled()) Logger.debug(TAG, "uhfHandle:isObtainedHere==", isObtainedHere);
        return isObtainedHere;
    }

    @Override
    public RfidConfig getConfig() {
        return null;
    }


    @Override
    public synchronized void closeDevice() {
        if (Logger.isEnabled()) Logger.debug(TAG, "uhfHandle:relinquish");
        // isPowered re-enters the monitor on this same handle, which synchronized allows. The
        // check fails if Uhf_Inner is not held here.
        Checks.checkState(isPowered(), "uhfHandle want to relinquish but not obtained here");
        PowerFunction.Uhf_Inner.release();
        if (Logger.isEnabled()) Logger.debug(TAG, "uhfHandle:relinquish:isObtainedHere==true,relinquish");
    }

    @Override
    public synchronized void open() {
        PowerPin.ldo_fb_en.acquire();
        PowerPin.switch_05a_en3.turnOn();
        PowerPin.usb_dcdc_15a_en.turnOn();
    }

    @Override
    public synchronized void close() {
        PowerPin.ldo_fb_en.release();
        PowerPin.switch_05a_en3.turnOff();
        PowerPin.usb_dcdc_15a_en.turnOff();
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        /**
         * 参与Uhf的供电
         */
        Checks.checkState(!isPowered(), "uhfHandle want to obtain but had obtained here");
        // An empty set means the claim was taken. A non-empty set lists the blocking capabilities,
        // e.g. {Lf} while LF power is held, and in that case nothing is held.
        Set<ProductManager.Capability> sf = PowerFunction.Uhf_Inner.obtain();
        if (Logger.isEnabled()) Logger.debug(TAG, "uhfHandle:obtainOrCollision:", sf);
        return sf;
    }

}

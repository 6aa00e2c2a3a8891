/*
 * Drives the security unit. open and close switch encrypt_on directly, fetchCapabilities and
 * closeDevice acquire and release FunctionLock.SecurityUnit, and isPowered reports whether that
 * lock is held. Every public method is synchronized on the handle. fetchCapabilities must come
 * before closeDevice; each checks the lock state and fails through Checks.require when called out
 * of order.
 */
package com.ralvivan.iot.support.handle2;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.utils.Checks;
import com.ralvivan.iot.support.utils.DebugLog;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

final class SecurityUnitHandle extends ProductManager.DriverSet.SamCardDriver {

    private static final String TAG = "HandleOfSecurityUnit";

    @Override
    public SerialPort.Config getPort() {
        // Port is ttyHSL0 at 115200 baud with 8 data bits and one stop bit; the remaining
        // arguments are passed as given.
        return SerialPort.Config.create(TtyDevice.ttyHSL0.getPath(),
                115200,
                386, com.ralvivan.support.util.serial.SerialOptions.DataBits.CSize8, com.ralvivan.support.util.serial.SerialOptions.Parity.Event, com.ralvivan.support.util.serial.SerialOptions.StopBits.StopBits1);
    }

    @Override
    public synchronized void open() {
        // encrypt_on has no counter, so it is switched directly; calling increaseUseCount on it
        // would fail its check.
        PowerPin.encrypt_on.powerOn();
    }

    @Override
    public synchronized void close() {
        PowerPin.encrypt_on.powerOff();
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        // Refuses a second obtain while the lock is held, then returns whatever obtain reports,
        // which the log labels as obtained or collision.
        Checks.require(!isPowered(), "securityUnit want to obtain but had obtained here");
        Set<ProductManager.Capability> sf = FunctionLock.SecurityUnit.obtain();
        if (DebugLog.isEnabled()) {
            DebugLog.d(TAG, "securityUnit:obtainOrCollision:", sf);
        }
        return sf;

    }

    @Override
    public synchronized void closeDevice() {
        if (DebugLog.isEnabled()) {
            DebugLog.d(TAG, "securityUnit:relinquish");
        }
        // Releasing requires the lock to be held here, so a closeDevice without a prior
        // fetchCapabilities fails instead of freeing a lock it never took.
        Checks.require(isPowered(), "securityUnit want to relinquish but not obtained here");
        FunctionLock.SecurityUnit.relinquish();
        if (DebugLog.isEnabled()) {
            DebugLog.d(TAG, "securityUnit:relinquish:isObtainedHere==true,relinquish");
        }
    }

    @Override
    public synchronized boolean isPowered() {
        boolean isObtainedHere = FunctionLock.SecurityUnit.isObtained();
        if (DebugLog.isEnabled()) {
            DebugLog.d(TAG, "securityUnit:isObtainedHere==", isObtainedHere);
        }
        return isObtainedHere;
    }

}

/*
 * Drives the ID card reader on ttyHS3 at 115200 baud. open and close power the module; ownership
 * sits in PowerFunction.Idcard, claimed by fetchCapabilities and handed back by closeDevice.
 * Unlike the FarIr, fingerprint and UHF handles, open leaves senter_vcc_uart_en and senter_uart_sw
 * untouched.
 */
package com.ralvivan.iot.support.control.device;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.ShellCheck;
import com.ralvivan.iot.support.shell.ShellLog;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.iot.support.handle.PowerFunction;

import java.util.Set;

final class IdcardHandle extends ProductManager.DriverSet.LaserMeterDriver {
    private static final String TAG = "HandleOfIdcard";

    @Override
    public SerialPort.Config getPort() {
        // Passes null for character size, parity and stop bits, leaving those to
        // SerialPort.Config.create.
        return SerialPort.Config.create(TtyPort.ttyHS3.getPath(), 115200, 386, null, null, null);
    }

    /**
     * Takes one reference on each shared counted rail, then waits 100 ms for the module to start.
     * close must release both references.
     */
    @Override
    public synchronized void open() {
        PinPower.senter_gpio_3p3_en.powerOn();
        PinPower.senter_dc_in_en.increaseUseCount();
        PinPower.senter_vbatt_en.increaseUseCount();
        // Driven low, as UHF open and LF BuildOut do; FarIr open drives it high.
        PinPower.senter_gpio_22.powerOff();
        SystemClock.sleep(100);
    }

    @Override
    public synchronized void close() {
        PinPower.senter_gpio_3p3_en.powerOff();
        PinPower.senter_dc_in_en.decreaseUseCount();
        PinPower.senter_vbatt_en.decreaseUseCount();
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        ShellCheck.check(!isPowered(), "HandleOfIdcard want to obtain but had obtained here");
        // The result is logged when shell logging is on and then returned unchanged.
        Set<ProductManager.Capability> ret = PowerFunction.Idcard.obtain();
        if (ShellLog.isEnabled())
            ShellLog.debug(TAG, "HandleOfIdcard:obtainOrCollision:", ret);
        return ret;
    }


    @Override
    public synchronized void closeDevice() {
        ShellCheck.check(isPowered(), "HandleOfIdcard want to relinquish but not obtained here");
        // The cast on null only picks the type for a static member access, so nothing is
        // dereferenced; the PowerFunction for the Idcard capability is then looked up.
        PowerFunction statement = PowerFunction.fromPowerType(((ProductManager.Capability) null).Idcard);
        // Release runs only while ownership is still held.
        if (statement.isObtained()) {
            statement.release();
        }
    }

    @Override
    public synchronized boolean isPowered() {
        return PowerFunction.Idcard.isObtained();
    }
}

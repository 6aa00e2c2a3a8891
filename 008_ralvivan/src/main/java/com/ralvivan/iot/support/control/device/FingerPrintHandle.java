/*
 * Powers the fingerprint reader on ttyHS3 at 115200 baud and tracks its ownership through
 * PowerFunction.FingerPrint. open drives senter_uart_sw high, which the other ttyHS3 handles drive
 * low, and uses its own senter_vcc_3p3_en rail rather than the counted rails. close turns the two
 * supplies off.
 */
package com.ralvivan.iot.support.control.device;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.ShellCheck;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.iot.support.handle.PowerFunction;

import java.util.Set;

final class FingerPrintHandle extends ProductManager.DriverSet.ExpanderDriver {

    @Override
    public com.ralvivan.support.util.SerialPort.Config getPort() {
        return SerialPort.Config.create(TtyPort.ttyHS3.getPath(), 115200, 386);
    }

    @Override
    public synchronized void open() {
        PinPower.senter_vcc_uart_en.powerOn();
        PinPower.senter_uart_sw.powerOn();
        PinPower.senter_vcc_3p3_en.powerOn();
        // Blocks the calling thread for 100 ms, still holding this object's lock, before open
        // returns.
        SystemClock.sleep(100);
    }

    @Override
    public synchronized void close() {
        PinPower.senter_vcc_uart_en.powerOff();
        PinPower.senter_vcc_3p3_en.powerOff();
    }

    @Override
    public ExpanderConfig getConfig() {
        // No configuration object is provided, so callers of getConfig receive null.
        return null;
    }
    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        // Asserts the claim is not already held, so a second call without closeDevice trips the
        // check.
        ShellCheck.check(!isPowered(), "FingerPrint want to obtain but had obtained here");
        return PowerFunction.FingerPrint.obtain();
    }

    @Override
    public synchronized void closeDevice() {
        ShellCheck.check(isPowered(), "FingerPrint want to relinquish but not obtained here");
        PowerFunction.FingerPrint.release();
    }

    @Override
    public synchronized boolean isPowered() {
        return PowerFunction.FingerPrint.isObtained();
    }
}

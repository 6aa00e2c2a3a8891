/*
 * Serial driver for the fingerprint function. open switches one power pin on and waits 100 ms,
 * close switches it off, and the three arbitration methods wrap PowerFunction.FingerPrint.
 */
package com.ralvivan.iot.support.handle;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.Assertions;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

final class FingerPrintHandle extends ProductManager.DriverSet.ExpanderDriver {
    @Override
    public SerialPort.Config getPort() {
        return SerialPort.Config.of(TtyPort.ttyHSL1.getPath(), 115200, 386);
    }

    @Override
    public synchronized void open() {
        PowerPin.senter_vcc_3p3_en.powerOnDirect();
        // The 100 ms sleep happens inside the synchronized method, so other synchronized calls on
        // this handle wait for it as well.
        SystemClock.sleep(100);
    }

    @Override
    public synchronized void close() {
        PowerPin.senter_vcc_3p3_en.powerOffDirect();
    }

    @Override
    public ProductManager.DriverSet.ExpanderDriver.ExpanderConfig getConfig() {
        // No config is offered, so callers must handle a null here.
        return null;
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        // Fails if already held. A non-empty result names the capabilities that block FingerPrint.
        Assertions.check(!isPowered(), "FingerPrint want to obtain but had obtained here");
        return PowerFunction.FingerPrint.obtain();
    }

    @Override
    public synchronized void closeDevice() {
        Assertions.check(isPowered(), "FingerPrint want to relinquish but not obtained here");
        PowerFunction.FingerPrint.release();
    }

    @Override
    public synchronized boolean isPowered() {
        return PowerFunction.FingerPrint.isObtained();
    }
}

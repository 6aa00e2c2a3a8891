/*
 * Powers the fingerprint module and arbitrates its use. open claims the ldo_fb_en rail and
 * switches USB to OTG host, and close gives both back. fetchCapabilities, closeDevice and
 * isPowered claim, release and query the FingerPrint power function. Port and config are both
 * null.
 */
package com.ralvivan.iot.support.f.pin;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.usb.UsbControl;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

final class FingerPrintHandle extends ProductManager.DriverSet.ExpanderDriver {

    @Override
    public SerialPort.Settings getPort() {
        return null;
    }

    @Override
    public ProductManager.DriverSet.ExpanderDriver.ExpanderConfig getConfig() {
        return null;
    }

    @Override
    public synchronized void open() {
        PowerPin.ldo_fb_en.acquire();
        UsbControl.enableOtgHost();
    }

    @Override
    public synchronized void close() {
        PowerPin.ldo_fb_en.release();

        UsbControl.restoreAutoMode();
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        // An empty result means the claim holds; otherwise the set lists the conflicting
        // capabilities.
        return PowerFunction.FingerPrint.obtain();
    }

    @Override
    public synchronized void closeDevice() {
        PowerFunction.FingerPrint.release();
    }

    @Override
    public synchronized boolean isPowered() {
        return PowerFunction.FingerPrint.isHeldHere();
    }

}

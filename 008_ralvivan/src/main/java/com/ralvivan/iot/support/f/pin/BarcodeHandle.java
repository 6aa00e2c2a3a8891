/*
 * Drives the barcode scanner through two power pins and a shared power claim. init raises
 * scan_trig and scan_in_en and marks the handle enabled, release lowers them in reverse order, and
 * start and reset toggle only scan_trig. Power arbitration is separate: fetchCapabilities claims
 * PowerFunction.Barcode, stop gives it back, and isEnabled reports whether this caller holds it.
 * Every method except the three constant getters is synchronized on the handle.
 */
package com.ralvivan.iot.support.f.pin;

import com.ralvivan.iot.support.control.ProductManager;

import java.util.Set;

final class BarcodeHandle extends ProductManager.DeviceDriver {
    private static final String TAG = "HandleOfBarcodeScanner";
    /**
     * 是否实际上电
     */
    private boolean enabled = false;

    @Override
    public String getPath() {
        return SerialPortPath.ttyHSL3_Barcode.getPath();
    }

    @Override
    public int getId() {
        return 9600;
    }

    @Override
    public ProductManager.DeviceDriver.DriverConfig getConfig() {
        return null;
    }


    @Override
    public synchronized void init() {
        PowerPin.scan_trig.turnOn();
        PowerPin.scan_in_en.turnOn();
        enabled = true;
    }

    @Override
    public synchronized boolean isReady() {
        return enabled;
    }

    @Override
    public synchronized void release() {
        PowerPin.scan_in_en.turnOff();
        PowerPin.scan_trig.turnOff();
        enabled = false;
    }

    @Override
    public synchronized void start() {
        PowerPin.scan_trig.turnOn();
    }

    @Override
    public synchronized void reset() {
        PowerPin.scan_trig.turnOff();
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        // An empty set means the claim is held here, whether newly taken or already owned; a
        // non-empty set names the conflicting capabilities.
        return PowerFunction.Barcode.obtain();
    }

    @Override
    public synchronized boolean isEnabled() {
        return PowerFunction.Barcode.isHeldHere();
    }

    @Override
    public synchronized void stop() {
        PowerFunction.Barcode.release();
    }

}

/*
 * Drives the barcode scanner by switching two sysfs power pins through SysfsPowerPin, and reports
 * /dev/ttyHSL3 as its serial port. init raises both pins, start and reset toggle only the trigger
 * pin, and release lowers both.
 */
package com.ralvivan.iot.support.f.board;

import com.ralvivan.iot.support.control.ProductManager;

import java.util.Set;

final class  BarcodeScanHandle extends ProductManager.DeviceDriver {
    private static final String BARCODE_TAG = "HandleOfBarcodeScanner";

    @Override
    public String getPath() {
        return SysfsSerialPortPath.ttyHSL3_Barcode.getPath();
    }

    @Override
    public int getId() {
        return 9600;
    }

    @Override
    public DriverConfig getConfig() {
        return null;
    }

    @Override
    public synchronized void init() {
        // The trigger pin goes on before the input-enable pin, and release switches them off in
        // the opposite order.
        SysfsPowerPin.scan_trig.powerOn();SysfsPowerPin.scan_in_en.powerOn();
    }

    @Override
    public synchronized boolean isReady() {
        return false;
    }

    @Override
    public synchronized void release() {
        SysfsPowerPin.scan_in_en.powerOff();SysfsPowerPin.scan_trig.powerOff();
    }

    @Override
    public synchronized void start() {
        SysfsPowerPin.scan_trig.powerOn();
    }

    @Override
    public synchronized void stop() {

    }

    @Override
    public synchronized void reset() {
        // Only the trigger pin drops here, so scan_in_en stays on until release.
        SysfsPowerPin.scan_trig.powerOff();
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        return null;
    }

    @Override
    public synchronized boolean isEnabled() {
        return false;
    }

}

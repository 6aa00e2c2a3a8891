/*
 * Expander driver that couples the counted ldo_fb_en rail with USB OTG host mode. open takes one
 * use of the rail and switches USB to host, and close gives the use back and restores automatic
 * USB mode.
 */
package com.ralvivan.iot.support.f.board;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.usb.UsbControl;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

final class LdoPowerHandle extends ProductManager.DriverSet.ExpanderDriver {

    @Override
    public SerialPort.Handle getPort() {
        return null;
    }

    @Override
    public ExpanderConfig getConfig() {
        return null;
    }

    @Override
    public synchronized void open() {
        SysfsPowerPin.ldo_fb_en.increaseUseCount();
        UsbControl.enableOtgHost();
    }

    @Override
    public synchronized void close() {
        // This call needs an earlier open, because decreaseUseCount fails its state check when the
        // local count is already zero.
        SysfsPowerPin.ldo_fb_en.decreaseUseCount();
        UsbControl.restoreAutoMode();
    }

    @Override
    public synchronized boolean isPowered() {
        return false;
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        return null;
    }

    @Override
    public synchronized void closeDevice() {

    }

}

/*
 * UHF driver on /dev/ttyHSL0. setCapability takes one use of the shared ldo_fb_en rail and
 * switches on two direct power pins, and start gives the use back and switches those pins off.
 */
package com.ralvivan.iot.support.f.board;

import com.ralvivan.iot.support.control.ProductManager;

import java.util.Set;

final class UhfHandle extends ProductManager.DriverSet.UhfDriver {
    private static final String UHF_TAG = "HandleOfUhf";

    @Override
    public String getPortName() {
        return SysfsSerialPortPath.ttyHSL0_Uhf.getPath();
    }


    @Override
    public void setCapability(UhfModel transceiverModel) {
        SysfsPowerPin.ldo_fb_en.increaseUseCount();
        SysfsPowerPin.switch_05a_en3.powerOn();
        SysfsPowerPin.usb_dcdc_15a_en.powerOn();

    }

    @Override
    public void start() {
        // The rail shares its count with LdoPowerHandle. After open and setCapability the count is
        // 2, so this call drops it to 1 and the rail stays on until close.
        SysfsPowerPin.ldo_fb_en.decreaseUseCount();
        SysfsPowerPin.switch_05a_en3.powerOff();
        SysfsPowerPin.usb_dcdc_15a_en.powerOff();
    }

    @Override
    public UhfConfig getConfig() {
        return null;
    }

    @Override
    public Set<ProductManager.Capability> fetchCapabilities() {
        return null;
    }

    @Override
    public void closeDevice() {

    }

    @Override
    public boolean isPowered() {
        return false;
    }
}

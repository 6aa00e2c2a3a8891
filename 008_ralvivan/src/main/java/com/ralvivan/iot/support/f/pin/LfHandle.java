/*
 * Controls the LF reader, which shares the UHF serial port and power pins. setCapability claims
 * ldo_fb_en and turns on the two switch pins, and start releases and turns them off. The Lf power
 * function is claimed, released and queried through fetchCapabilities, closeDevice and isPowered.
 */
package com.ralvivan.iot.support.f.pin;

import com.ralvivan.iot.support.control.ProductManager;

import java.util.Set;

final class LfHandle extends ProductManager.DriverSet.UhfDriver {
    private static final String TAG = "HandleOfUhf";

    @Override
    public String getPortName() {
        return SerialPortPath.ttyHSL0_Uhf.getPath();// 内置Uhf与Lf使用同一串口
    }

    @Override
    public boolean isPowered() {
        return PowerFunction.Lf.isHeldHere();
    }

    @Override
    public ProductManager.DriverSet.UhfDriver.UhfConfig getConfig() {
        return null;
    }

    @Override
    public void closeDevice() {
        PowerFunction.Lf.release();
    }

    @Override
    public void start() {
        PowerPin.ldo_fb_en.release();
        PowerPin.switch_05a_en3.turnOff();
        PowerPin.usb_dcdc_15a_en.turnOff();
    }

    /**
     * The transceiverModel argument is not read; every call applies the same pin sequence.
     */
    @Override
    public void setCapability(final ProductManager.DriverSet.UhfDriver.UhfModel transceiverModel) {
        /*
		 * 内置LF与UHF的上电控制对象完全相同
		 */
        PowerPin.ldo_fb_en.acquire();
        PowerPin.switch_05a_en3.turnOn();
        PowerPin.usb_dcdc_15a_en.turnOn();

    }

    @Override
    public Set<ProductManager.Capability> fetchCapabilities() {
        return PowerFunction.Lf.obtain();
    }
}

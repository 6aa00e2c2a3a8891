/*
 * Powers the SAM card reader by acquiring ldo_bb_en and switch_vbat_15a_en and then waiting 100
 * ms, and releases both pins on close. Its port uses the ttyHSL0_BB path with the values 19200 and
 * 0x0182. Claims go through FunctionPowerLock.SamCard: fetchCapabilities is checked to run only
 * while not powered, and closeDevice only while powered.
 */
package com.ralvivan.iot.support.function.power;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.HfBDriver;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

public class SamCardHandle extends HfBDriver
{

    @Override
    public SerialPort.PortConfig getPort() {
        return SerialPort.PortConfig.create(SerialPort2.ttyHSL0_BB.getDevicePath(), 19200, 0x0182);
    }

    @Override
    public void open() {
        CountedPin.ldo_bb_en.acquire();
        CountedPin.switch_vbat_15a_en.acquire();
        SystemClock.sleep(100);
    }

    @Override
    public void close() {
        // The pins are released in the same order they were acquired, not in reverse.
        CountedPin.ldo_bb_en.release();
        CountedPin.switch_vbat_15a_en.release();
    }

    @Override
    public Set<Capability> fetchCapabilities() {
        Checks.check(!isPowered(), "SamCard want to obtain but had obtained here");
        return FunctionPowerLock.SamCard.obtain();
    }

    @Override
    public void closeDevice() {
        Checks.check(isPowered(), "SamCard want to relinquish but not obtained here");
        FunctionPowerLock.SamCard.relinquish();
    }

    @Override
    public boolean isPowered() {
        return FunctionPowerLock.SamCard.isObtained();
    }
}

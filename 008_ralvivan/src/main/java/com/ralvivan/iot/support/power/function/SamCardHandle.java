/*
 * Powers a card module by two counted pins and names its serial port. Callers take the SamCard
 * power state with fetchCapabilities(), then open() and close() raise and lower the pins, and
 * closeDevice() gives the state back.
 */
package com.ralvivan.iot.support.power.function;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

public class SamCardHandle extends DriverSet.HfBDriver {


    @Override
    public SerialPort.Config getPort() {
        return SerialPort.Config.of(TtyPort.ttyHSL0_JecketAsUhf.getPath(), 19200, 386);
    }

    @Override
    public void open() {
        PowerPin.ldo_bb_en.increaseUse();
        PowerPin.switch_vbat_enable.increaseUse();
        // open() returns only after a fixed 100 ms pause that follows the two supplies.
        SystemClock.sleep(100);
    }

    @Override
    public void close() {
        // Pins are lowered in reverse order of open(). ldo_bb_en is also counted by UhfHandle, so
        // it only goes off once neither holds it.
        PowerPin.switch_vbat_enable.decreaseUse();
        PowerPin.ldo_bb_en.decreaseUse();
    }

    @Override
    public Set<Capability> fetchCapabilities() {
        Checks.checkState(!isPowered(), "SamCard want to obtain but had obtained here");

        return FunctionPowerState.SamCard.obtain();
    }

    @Override
    public void closeDevice() {
        Checks.checkState(isPowered(), "SamCard want to relinquish but not obtained here");

        FunctionPowerState.SamCard.release();
    }

    @Override
    public boolean isPowered() {
        return FunctionPowerState.SamCard.isHeld();
    }

}

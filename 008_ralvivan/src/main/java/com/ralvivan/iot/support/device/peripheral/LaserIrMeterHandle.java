/*
 * Drives the LaserIrMeter function over ttyMSM2_Jecket with the same 1200-baud, 8-bit,
 * Parity.Event, one-stop-bit settings as FarIrHandle. It powers the same pins but sets gpio_bb2
 * high instead of low. Ownership is tracked through FunctionStatement.LaserIrMeter, with checks on
 * both obtain and relinquish.
 */
package com.ralvivan.iot.support.device.peripheral;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.IdcardDriver;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.support.util.SerialPort;
import com.ralvivan.support.util.serial.SerialParams;

import java.util.Set;

final class LaserIrMeterHandle extends IdcardDriver {

    @Override
    public SerialPort.Settings getPort() {
        return SerialPort.Settings.of(SerialPortPath.ttyMSM2_Jecket.getPath(), 1200, 386, SerialParams.CharSize.CSize8, SerialParams.Parity.Event, SerialParams.StopBits.StopBits1);
    }

    @Override
    public synchronized void open() {
        // gpio_bb2 on with gpio_bb3 off is what sets this open apart from FarIrHandle's both-off
        // pattern.
        CountedPin.gpio_bb2.powerOnDirect();
        CountedPin.gpio_bb3.powerOffDirect();
        CountedPin.bb_ctrl_on.powerOnDirect();
        CountedPin.switch_vbat.powerOnDirect();
        // 500 ms wait after powering, under this handle's monitor.
        SystemClock.sleep(500);
    }

    @Override
    public synchronized void close() {
        CountedPin.switch_vbat.powerOffDirect();
        CountedPin.bb_ctrl_on.powerOffDirect();
        CountedPin.gpio_bb2.powerOffDirect();
        CountedPin.gpio_bb3.powerOffDirect();
    }

    @Override
    public synchronized Set<Capability> fetchCapabilities() {
        // Requires LaserIrMeter not already obtained before obtaining it.
        Checks.check(isPowered() == false, "FarIr want to obtain but had obtained here");
        return FunctionStatement.LaserIrMeter.obtain();
    }

    @Override
    public synchronized void closeDevice() {
        Checks.check(isPowered() == true, "FarIr want to relinquish but not obtained here");
        FunctionStatement.LaserIrMeter.relinquish();
    }

    @Override
    public synchronized boolean isPowered() {
        return FunctionStatement.LaserIrMeter.isObtained();
    }

}

/*
 * Drives the SamCard function on ttyMSM2_Jecket at 19200 baud. open powers bb_5v_on, both select
 * lines, bb_ctrl_on and switch_vbat, then waits 100 ms. None of its methods are synchronized, so
 * this handle does not serialize concurrent open, close or ownership calls on itself.
 */
package com.ralvivan.iot.support.device.peripheral;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.HfBDriver;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

public class SamCardHandle extends HfBDriver {
    @Override
    public SerialPort.Settings getPort() {
        return SerialPort.Settings.of(SerialPortPath.ttyMSM2_Jecket.getPath(), 19200, 386);
    }

    @Override
    public void open() {
        // bb_5v_on goes first, then gpio_bb2 and gpio_bb3 both high; the both-high pattern sets
        // this apart from FarIrHandle, LaserIrMeterHandle, LaserRangingHandle and LfHandle on this
        // port.
        CountedPin.bb_5v_on.powerOnDirect();

        CountedPin.gpio_bb2.powerOnDirect();
        CountedPin.gpio_bb3.powerOnDirect();
        CountedPin.bb_ctrl_on.powerOnDirect();
        CountedPin.switch_vbat.powerOnDirect();
        SystemClock.sleep(100);
    }

    @Override
    public void close() {
        // bb_5v_on goes off first here as well, then the rest in the reverse of open's order.
        CountedPin.bb_5v_on.powerOffDirect();
        CountedPin.switch_vbat.powerOffDirect();
        CountedPin.bb_ctrl_on.powerOffDirect();
        CountedPin.gpio_bb2.powerOffDirect();
        CountedPin.gpio_bb3.powerOffDirect();
    }

    @Override
    public Set<Capability> fetchCapabilities() {
        // Requires SamCard not already obtained.
        Checks.check(isPowered() == false, "SamCard want to obtain but had obtained here");
        return FunctionStatement.SamCard.obtain();
    }

    @Override
    public void closeDevice() {
        Checks.check(isPowered() == true, "SamCard want to relinquish but not obtained here");
        FunctionStatement.SamCard.relinquish();
    }

    @Override
    public boolean isPowered() {
        return FunctionStatement.SamCard.isObtained();
    }
}

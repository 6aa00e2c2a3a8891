/*
 * Serial driver for the ID card function. It uses the same tty path as FarIrHandle and the same
 * three power pins, but sets gpio_22 off and waits 100 ms. fetchCapabilities logs the obtain
 * result, and closeDevice releases the function while it is still held.
 */
package com.ralvivan.iot.support.handle;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.Assertions;
import com.ralvivan.iot.support.shell.Log;
import com.ralvivan.support.util.SerialPort;

import java.util.Set;

final class IdcardHandle extends ProductManager.DriverSet.LaserMeterDriver {
    private static final String logTag = "HandleOfIdcard";

    @Override
    public SerialPort.Config getPort() {
        // Passes null for char size, parity and stop bits, where FarIrHandle gives explicit
        // options.
        return SerialPort.Config.create(TtyPort.ttyHSL3.getPath(), 115200, 386, null, null, null);
    }

    @Override
    public synchronized void open() {
        PowerPin.senter_gpio_3p3_en.powerOnDirect();
        // Acquired here and released in close, shared with FarIrHandle, so opens and closes must
        // pair up.
        PowerPin.senter_dc_in_en.acquire();
        PowerPin.senter_vbatt_en.acquire();
        PowerPin.senter_gpio_22.powerOffDirect();
        SystemClock.sleep(100);
    }

    /**
     * 下电
     */
    @Override
    public synchronized void close() {
        PowerPin.senter_gpio_3p3_en.powerOffDirect();
        PowerPin.senter_dc_in_en.release();
        PowerPin.senter_vbatt_en.release();
    }

    /**
     * 请求能力
     *
     * @return Conflicts-重叠能力列表
     */
    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        Assertions.check(!isPowered(), "HandleOfIdcard want to obtain but had obtained here");
        // An empty set means Idcard is now held. Otherwise it lists the capabilities that block
        // it.
        final Set<ProductManager.Capability> ret = PowerFunction.Idcard.obtain();
        if (Log.isEnabled()) {
            Log.verbose(logTag, "HandleOfIdcard:obtainOrCollision:", ret);
        }
        return ret;
    }

    /**
     * 关闭设备
     */
    @Override
    public synchronized void closeDevice() {
        Assertions.check(isPowered(), "HandleOfIdcard want to relinquish but not obtained here");
        // fromPowerType maps Capability.Idcard straight to PowerFunction.Idcard. release also
        // checks the local count itself, so the isObtained test only skips a call that would do
        // nothing.
        PowerFunction statement = PowerFunction.fromPowerType(ProductManager.Capability.Idcard);
        if (statement.isObtained()) {
            statement.release();
        }
    }

    @Override
    public synchronized boolean isPowered() {
        return PowerFunction.Idcard.isObtained();
    }

}

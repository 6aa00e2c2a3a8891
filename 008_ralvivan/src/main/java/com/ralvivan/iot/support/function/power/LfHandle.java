/*
 * Controls the low-frequency reader over the ttyHSL0_BB port path, with power handling that
 * depends on the chosen model. setCapability records the model; for ModelB, ModelB2 and ModelC it
 * also powers on stm8_enable and acquires ldo_bb_en, then waits 100 ms. start undoes those pin
 * changes for the stored model, and ModelA touches no pins in either method. The claim on
 * FunctionPowerLock.Lf goes through fetchCapabilities, closeDevice and isPowered as in the other
 * handles, with debug logging. getConfig offers neither a mode selection nor a capability
 * selection.
 */
package com.ralvivan.iot.support.function.power;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.iot.support.shell.Logger;

import java.util.Set;

/**
 * 使用了UartHSL0_BB
 */
final class LfHandle extends UhfDriver {


    private final static String logTag = "HandleOfLf";

    @Override
    public String getPortName() {
        // SamCardHandle uses the same device path and also acquires ldo_bb_en, and the conflict
        // table lets SamCard and Lf run together.
        return SerialPort2.ttyHSL0_BB.getDevicePath();
    }

    private ProductManager.DriverSet.UhfDriver.UhfModel currentModel;

    /**
     * The model is stored so that start can undo the same pins. Calling setCapability twice with a
     * different model would lose track of what the first call did.
     */
    @Override
    public synchronized void setCapability(ProductManager.DriverSet.UhfDriver.UhfModel model) {
        this.currentModel = model;
        switch (currentModel) {
            case ModelA_134k6900:
                break;
            case ModelB_134k6830:
            case ModelB2_134k6830:
            case ModelC_125k6930: {
                CountedPin.stm8_enable.powerOn();
                CountedPin.ldo_bb_en.acquire();
                break;
            }
            default:
                // Any other model throws after currentModel has already been set, so start
                // throws too.
                throw new UnsupportedOperationException("The current SDK version is too old,please contact company for updating the SDK");
        }
        // This wait is reached for ModelA too, so every supported model waits 100 ms; the
        // unsupported case throws before reaching it.
        SystemClock.sleep(100);
    }

    @Override
    public synchronized void start() {
        // start does nothing if setCapability was never called.
        if (currentModel == null) {
            return;
        }
        switch (currentModel) {
            case ModelA_134k6900:
                break;
            case ModelB_134k6830:
            case ModelB2_134k6830:
            case ModelC_125k6930: {
                // Mirrors setCapability for the same models. The acquire and release counts on
                // ldo_bb_en therefore pair up as long as each setCapability is followed by one
                // start.
                CountedPin.stm8_enable.powerOff();
                CountedPin.ldo_bb_en.release();
                break;
            }
            default:
                throw new UnsupportedOperationException("The current SDK version is too old,please contact company for updating the SDK");
        }
    }

    @Override
    public synchronized Set<Capability> fetchCapabilities() {
        Checks.check(!isPowered(), "lf want to obtain but had obtained here");
        // Logged as returned: an empty set means claimed, and a non-empty set lists the
        // conflicting capabilities.
        Set<Capability> sf = FunctionPowerLock.Lf.obtain();
        if (Logger.isEnabled()) {
            Logger.debug(logTag, "lfHandle:obtainOrCollision:", sf);
        }
        return sf;
    }

    @Override
    public synchronized void closeDevice() {
        Checks.check(isPowered(), "lf want to relinquish but not obtained here");
        FunctionPowerLock.Lf.relinquish();
        if (Logger.isEnabled()) {
            Logger.debug(logTag, "lfHandle:relinquish:" + "isObtainedHere==true,relinquish");
        }
    }

    @Override
    public synchronized boolean isPowered() {
        boolean isObtainedHere = FunctionPowerLock.Lf.isObtained();
        if (Logger.isEnabled()) {
            Logger.debug(logTag, "lfHandle:isObtainedHere==",
                    isObtainedHere);
        }
        return isObtainedHere;
    }

    @Override
    public ProductManager.DriverSet.UhfDriver.UhfConfig getConfig() {
        return moduleProvider;
    }

    /* **** 内置实现部分 ***** */
    ProductManager.DriverSet.UhfDriver.UhfConfig moduleProvider = new ProductManager.DriverSet.UhfDriver.UhfConfig() {

        @Override
        public ProductManager.DriverSet.UhfDriver.UhfConfig.UhfModeSelection getModeSelection() {
            return null;
        }

        @Override
        public ProductManager.DriverSet.UhfDriver.UhfConfig.UhfCapabilitySelection getCapabilitySelection() {
            return null;
        }

    };

}

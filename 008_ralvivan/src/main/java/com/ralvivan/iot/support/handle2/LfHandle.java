package com.ralvivan.iot.support.handle2;

import android.os.SystemClock;

import com.ralvivan.iot.common.config.store.OptionStore;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.LfDriver;
import com.ralvivan.iot.support.util.Checks;
import com.ralvivan.iot.support.util.Logs;

import java.io.IOException;
import java.util.Set;

/**
 * Low-frequency reader. Its port and power lines depend on the stored build mode, which defaults
 * to BuildOut.
 */
final class LfHandle extends LfDriver {
    private static final String TAG = "HandleOfLf";
    OptionStore<LfBuildMode> lfBuildModes = ModelConfig.lfBuildModes;
    OptionStore<LfModel> lfModels = ModelConfig.lfModels;



    @Override
    public String getPortName() {
        // The mode is read again through ProductManager on each call, so the value comes from the
        // shared configuration. Any mode without a case here gives a null path.
        switch (ProductManager.getInstance().getDriverSet().getLfDriver().getConfig().getModeSelection().getBuildMode()) {
            case DefaultAsBuildIn:
                return TtyDevice.ttyHSL0.getPath();
            case BuildOut:
                return TtyDevice.ttyHSL1.getPath();
            default:
                return null;
        }
    }

    @Override
    synchronized
    public void powerOn(LfModel model) {
        switch (ProductManager.getInstance().getDriverSet().getLfDriver().getConfig().getModeSelection().getBuildMode()) {
            case DefaultAsBuildIn:

                GpioPin.encrypt_on.powerOn();
                GpioPin.cgp_vbus_5v.increaseUseCount();
                break;
            case BuildOut:
                GpioPin.cgp_on.powerOn();
                GpioPin.cgp_switch_vbat.increaseUseCount();
                // In BuildOut the UART switch line is driven off, the same as in the id card
                // power-on.
                GpioPin.cgp_uart_switch.powerOff();
                GpioPin.cgp_vbus_5v.increaseUseCount();
                break;


        }

        // Waits 100 ms for the module, whatever the mode.
        SystemClock.sleep(100);
    }

    @Override
    synchronized
    public void powerOff() {
        // The mode has to match the one used at powerOn. If it changes while powered, the use
        // counts of the shared rails fall out of balance.
        switch (ProductManager.getInstance().getDriverSet().getLfDriver().getConfig().getModeSelection().getBuildMode()) {
            case DefaultAsBuildIn:
                GpioPin.encrypt_on.powerOff();
                GpioPin.cgp_vbus_5v.decreaseUseCount();

                break;
            case BuildOut:
                // Releases the 5V rail before cgp_on, in the same order as IdcardHandle.powerOff.
                GpioPin.cgp_vbus_5v.decreaseUseCount();
                GpioPin.cgp_on.powerOff();
                GpioPin.cgp_switch_vbat.decreaseUseCount();
                break;
        }
    }

    @Override
    synchronized
    public Set<Capability> obtain() {
        // A second obtain is a checked error. A non-empty return lists the functions that
        // conflict.
        Checks.check(!isObtained(), "lf want to obtain but had obtained here");
        final Set<Capability> sf = FunctionLock.Lf.obtain();
        if (Logs.isEnabled()) {
            Logs.debug(TAG, "lfHandle:obtainOrCollision:", sf);
        }
        return sf;
    }


    @Override
    synchronized
    public void relinquish() {
        // Fails when the lock is not held, unlike the infrared handle, which ignores that case.
        Checks.check(isObtained(), "lf want to relinquish but not obtained here");
        FunctionLock.Lf.relinquish();
        if (Logs.isEnabled()) {
            Logs.debug(TAG, "lfHandle:relinquish:isObtainedHere==true,relinquish");
        }
    }

    @Override
    synchronized
    public boolean isObtained() {
        final boolean isObtainedHere = FunctionLock.Lf.isObtained();
        if (Logs.isEnabled()) {
            Logs.debug(TAG, "lfHandle:isObtainedHere==", isObtainedHere);
        }
        return isObtainedHere;
    }



    @Override
    public LfConfig getConfig() {
        return lfAccess;
    }


    LfConfig lfAccess = new LfConfig() {
        @Override
        public LfModeSelection getModeSelection() {
            return lfBuildAccess;
        }

        @Override
        public LfCapabilitySelection getCapabilitySelection() {
            return lfModelAccess;
        }
    };

    private final LfConfig.LfModeSelection lfBuildAccess = new LfConfig.LfModeSelection() {
        @Override
        public LfBuildMode getBuildMode() {
            return ModelConfig.lfBuildModes.get();
        }

        @Override
        public void setBuildMode(LfBuildMode lfBuildMode) throws IOException {
            ModelConfig.lfBuildModes.set(lfBuildMode);
        }

        @Override
        public boolean isSelected() {
            return ModelConfig.lfBuildModes.isSelected();
        }

        @Override
        public Set<LfBuildMode> getBuildModes() {
            return ModelConfig.lfBuildModes.getOptions();
        }
    };
    LfConfig.LfCapabilitySelection lfModelAccess = new LfConfig.LfCapabilitySelection() {
        @Override
        public LfModel getModel() {
            return ModelConfig.lfModels.get();
        }

        @Override
        public void setModel(LfModel lfBuildMode) throws IOException {
            ModelConfig.lfModels.set(lfBuildMode);
        }

        @Override
        public boolean isSelected() {
            return ModelConfig.lfModels.isSelected();
        }

        @Override
        public Set<LfModel> getModels() {
            return ModelConfig.lfModels.getOptions();
        }

    };




}

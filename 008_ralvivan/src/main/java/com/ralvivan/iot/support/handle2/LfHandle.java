/*
 * Powers the reader behind UhfDriver and manages its Lf function lock. The build mode stored in
 * ModelConfig.lfBuildModes is read back through ProductManager's driver set. That mode decides the
 * serial port and which pins and shared rails setCapability switches on and start switches off, so
 * the two calls pair up only under the same mode. fetchCapabilities, closeDevice and isPowered
 * work on FunctionLock.Lf, and getConfig exposes the mode and model stores.
 */
package com.ralvivan.iot.support.handle2;

import android.os.SystemClock;

import com.ralvivan.iot.common.config.store.OptionStore;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver;
import com.ralvivan.iot.support.util.Checks;
import com.ralvivan.iot.support.util.Logs;

import java.io.IOException;
import java.util.Set;

final class LfHandle extends UhfDriver {
    private static final String TAG = "HandleOfLf";
    /**
     * These fields refer to the same static stores in ModelConfig that the accessors below read
     * directly, so all of them see one selection.
     */
    OptionStore<UhfBuildMode> lfBuildModes = ModelConfig.lfBuildModes;
    OptionStore<UhfModel> lfModels = ModelConfig.lfModels;



    @Override
    public String getPortName() {
        // DefaultAsBuildIn gives ttyHSL0, BuildOut gives ttyHSL1, and any other mode gives null. A
        // null mode throws NullPointerException from the switch itself.
        switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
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
    public void setCapability(UhfModel model) {
        // Only the mode picks the rails. BuildOut adds one use each to the battery switch rail and
        // the 5V rail, while DefaultAsBuildIn adds one use to the 5V rail only.
        switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
            case DefaultAsBuildIn:

                PowerPin.encrypt_on.powerOn();
                PowerPin.cgp_vbus_5v.increaseUseCount();
                break;
            case BuildOut:
                PowerPin.cgp_on.powerOn();
                PowerPin.cgp_switch_vbat.increaseUseCount();
                PowerPin.cgp_uart_switch.powerOff();
                PowerPin.cgp_vbus_5v.increaseUseCount();
                break;


        }

        // The 100 ms pause runs even when the mode matches no case and no pin changed.
        SystemClock.sleep(100);
    }

    @Override
    synchronized
    public void start() {
        // The mode has to match the one used at setCapability. If it changes while powered, the use
        // counts of the shared rails fall out of balance.
        switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
            case DefaultAsBuildIn:
                PowerPin.encrypt_on.powerOff();
                // Takes back exactly the one 5V use that setCapability added in this mode.
                PowerPin.cgp_vbus_5v.decreaseUseCount();

                break;
            case BuildOut:
                // Releases the 5V rail before cgp_on, in the same order as IdcardHandle.close.
                PowerPin.cgp_vbus_5v.decreaseUseCount();
                PowerPin.cgp_on.powerOff();
                PowerPin.cgp_switch_vbat.decreaseUseCount();
                break;
        }
    }

    @Override
    synchronized
    public Set<Capability> fetchCapabilities() {
        // Lf must not already be held. An empty result means it is now held, and a non-empty one
        // lists the blocking capabilities: for example {SecurityUnit} while that lock is taken,
        // because no table row pairs Lf with it.
        Checks.check(!isPowered(), "lf want to obtain but had obtained here");
        final Set<Capability> sf = FunctionLock.Lf.obtain();
        if (Logs.isEnabled()) {
            Logs.debug(TAG, "lfHandle:obtainOrCollision:", sf);
        }
        return sf;
    }


    @Override
    synchronized
    public void closeDevice() {
        Checks.check(isPowered(), "lf want to relinquish but not obtained here");
        FunctionLock.Lf.relinquish();
        if (Logs.isEnabled()) {
            Logs.debug(TAG, "lfHandle:relinquish:isObtainedHere==true,relinquish");
        }
    }

    @Override
    synchronized
    public boolean isPowered() {
        // Reports the Lf lock only, not whether setCapability has powered the rails.
        final boolean isObtainedHere = FunctionLock.Lf.isObtained();
        if (Logs.isEnabled()) {
            Logs.debug(TAG, "lfHandle:isObtainedHere==", isObtainedHere);
        }
        return isObtainedHere;
    }



    @Override
    public UhfConfig getConfig() {
        return lfAccess;
    }


    UhfConfig lfAccess = new UhfConfig() {
        @Override
        public UhfModeSelection getModeSelection() {
            return lfBuildAccess;
        }

        @Override
        public UhfCapabilitySelection getCapabilitySelection() {
            return lfModelAccess;
        }
    };

    /**
     * Both selections forward each call to ModelConfig, and setMode and setCapability pass on any
     * IOException the store throws.
     */
    private final UhfConfig.UhfModeSelection lfBuildAccess = new UhfConfig.UhfModeSelection() {
        @Override
        public UhfBuildMode getMode() {
            return ModelConfig.lfBuildModes.get();
        }

        @Override
        public void setMode(UhfBuildMode lfBuildMode) throws IOException {
            ModelConfig.lfBuildModes.set(lfBuildMode);
        }

        @Override
        public boolean isAvailable() {
            return ModelConfig.lfBuildModes.isSelected();
        }

        @Override
        public Set<UhfBuildMode> getModes() {
            return ModelConfig.lfBuildModes.getOptions();
        }
    };
    UhfConfig.UhfCapabilitySelection lfModelAccess = new UhfConfig.UhfCapabilitySelection() {
        @Override
        public UhfModel getCapability() {
            return ModelConfig.lfModels.get();
        }

        @Override
        public void setCapability(UhfModel lfBuildMode) throws IOException {
            ModelConfig.lfModels.set(lfBuildMode);
        }

        @Override
        public boolean isAvailable() {
            return ModelConfig.lfModels.isSelected();
        }

        @Override
        public Set<UhfModel> getCapabilities() {
            return ModelConfig.lfModels.getOptions();
        }

    };




}

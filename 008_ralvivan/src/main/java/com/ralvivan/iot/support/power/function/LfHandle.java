/*
 * Powers a reader module on and off through board pins, chosen by two stored settings: a build
 * mode and a module model. A caller first takes the Lf power state with fetchCapabilities(), then
 * setCapability() raises the pins for the configured model, start() lowers them, and closeDevice()
 * gives the state back. poweredOnHere keeps either pin step from running twice. getConfig()
 * exposes the same two settings, so writes through it change what the next port lookup or power
 * step does.
 */
package com.ralvivan.iot.support.power.function;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet;
import com.ralvivan.iot.support.radio.usb.UsbChannelOwner;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.iot.support.shell.Logs;

import java.io.IOException;
import java.util.Set;

/**
 * 该类为低频操作类
 */

final class LfHandle extends DriverSet.UhfDriver {

    /**
     * Same Setting object as FunctionModels.rfidBuildModes, so a change made through
     * buildModeAccess.setMode() is seen here on the next read.
     */
    com.ralvivan.iot.common.config.store.Setting<UhfBuildMode> buildMode = FunctionModels.rfidBuildModes;
    /**
     * Same Setting object as FunctionModels.rfidModels, which moduleModelAccess writes;
     * setCapability() compares its argument with this value.
     */
    com.ralvivan.iot.common.config.store.Setting<UhfModel> moduleModel = FunctionModels.rfidModels;

    /**
     * True between a finished setCapability() and the matching start(). It belongs to this
     * instance, unlike the Lf state, which FunctionPowerState keeps.
     */
    private boolean poweredOnHere;
    private static final String logTag = "HandleOfLf";

    LfHandle() {
    }


    @Override
    public String getPortName() {
        // The logged mode is read through the product-wide driver set, not through buildMode, so
        // it is this handle's mode only when that set hands back this instance.
        if (Logs.isEnabled()) Logs.debug(logTag, "当前低频配置为：", ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode());
        // Only DefaultAsBuildIn with one of the three listed models gives a port, and all three
        // return /dev/ttyXRM0, which TtyPort also lists for far infrared. Any other mode or model
        // throws UnsupportedOperationException.
        switch (buildMode.get()) {
            default:
                throw new UnsupportedOperationException();
            case DefaultAsBuildIn:
                switch (moduleModel.get()) {
                    default:
                        throw new UnsupportedOperationException("The current SDK version is too old,please contact company for updating the SDK");
                    case ModelA_134k6900:
                        return TtyPort.ttyXRM0_FarIr_Lf.getPath();
                    case ModelB2_134k6830:
                    case ModelC_125k6930:
                        return TtyPort.ttyXRM0_FarIr_Lf.getPath();
                }
            case BuildOut:
                throw new UnsupportedOperationException("The current SDK version is too old,please contact company for updating the SDK");
        }
    }


    @Override
    public synchronized void setCapability(UhfModel lfModuleModel) {
        // Order check: the Lf state must already be held through fetchCapabilities(), and the pins
        // must not be up yet from this instance.
        Checks.checkState(isPowered(), "lf want to powerOn but not obtained here");
        Checks.checkState(!poweredOnHere, "lf want to powerOn but had poweredOnHere");
        // The caller must name the model that is currently stored; for example, with
        // ModelA_134k6900 stored, passing ModelC_125k6930 fails here before any pin changes.
        Checks.checkArgument(lfModuleModel == moduleModel.get(), "LfModuleModel order error excepted " + moduleModel.get() + " but:" + lfModuleModel);
        if (Logs.isEnabled()) Logs.debug(logTag, "当前低频配置为：", ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode());
        // poweredOnHere is set only after the switch completes, so a throw from an unsupported
        // mode leaves the handle closed and setCapability() can be retried.
        switch (buildMode.get()) {
            default:
                throw new UnsupportedOperationException();
            case DefaultAsBuildIn:
                switch (moduleModel.get()) {
                    default:
                        throw new UnsupportedOperationException("The current SDK version is too old,please contact company for updating the SDK");
                    case ModelA_134k6900:
                        // ModelA_134k6900 takes two more supplies than the other models: pwen_6900
                        // and UsbChannelOwner.enableDcdc(). A counted pin only switches on when
                        // its global count goes from 0 to 1, so other users of ldo_uart_en or
                        // rfid_en keep them as they are.
                        PowerPin.ldo_uart_en.increaseUse();
                        // uart_sel_en has no counter, so it is driven directly and not shared by
                        // count with any other user.
                        PowerPin.uart_sel_en.powerOn();
                        PowerPin.rfid_en.increaseUse();
                        PowerPin.pwen_6900.increaseUse();
                        UsbChannelOwner.enableDcdc();
                        break;
                    case ModelB2_134k6830:
                    case ModelC_125k6930:
                        PowerPin.uart_sel_en.powerOn();
                        PowerPin.rfid_en.increaseUse();
                        PowerPin.ldo_uart_en.increaseUse();
                        break;
                }
                break;
            case BuildOut:
                throw new UnsupportedOperationException("The current SDK version is too old,please contact company for updating the SDK");

        }
        poweredOnHere = true;

    }

    /**
     * start() must undo exactly what setCapability() did for the same mode and model. Changing
     * either setting between the two calls makes the counted pins go out of balance.
     */
    @Override
    public synchronized void start() {
        // Order check mirrors setCapability(): the state must still be held, so start() has to run
        // before closeDevice().
        Checks.checkState(isPowered(), "lf want to powerOff but not obtained here");
        Checks.checkState(poweredOnHere, "lf want to powerOff but not poweredOnHere");


        switch (buildMode.get()) {
            default:
                throw new UnsupportedOperationException();
            case DefaultAsBuildIn:
                switch (moduleModel.get()) {
                    default:
                        throw new UnsupportedOperationException("The current SDK version is too old,please contact company for updating the SDK");
                    // Each decreaseUse() matches one increaseUse() in setCapability(). A missing
                    // one leaves the pin on for everyone, and an extra one fails the localCount
                    // check in PowerPin.
                    case ModelA_134k6900:
                        PowerPin.ldo_uart_en.decreaseUse();
                        // uart_sel_en goes off at once because it has no counter.
                        PowerPin.uart_sel_en.powerOff();

                        PowerPin.rfid_en.decreaseUse();
                        PowerPin.pwen_6900.decreaseUse();
                        UsbChannelOwner.disableDcdc();
                        break;
                    case ModelB2_134k6830:
                    case ModelC_125k6930:
                        PowerPin.rfid_en.decreaseUse();
                        PowerPin.ldo_uart_en.decreaseUse();
                        PowerPin.uart_sel_en.powerOff();
                        break;
                }
                break;
            case BuildOut:
                throw new UnsupportedOperationException("The current SDK version is too old,please contact company for updating the SDK");

        }
        poweredOnHere = false;

    }

    @Override
    public synchronized Set<Capability> fetchCapabilities() {
        // Taking the Lf state twice from this handle is refused. The set from
        // FunctionPowerState.Lf.obtain() is passed back to the caller unchanged.
        Checks.checkState(!isPowered(), "lf want to obtain but had obtained here");

        Set<Capability> shared = FunctionPowerState.Lf.obtain();
        if (Logs.isEnabled()) Logs.debug(logTag, "lfHandle:obtainOrCollision:", shared);
        return shared;
    }


    /**
     * Does not power off. Callers should start() first or poweredOnHere stays true while the state
     * is released.
     */
    @Override
    public synchronized void closeDevice() {
        Checks.checkState(isPowered(), "lf want to relinquish but not obtained here");

        FunctionPowerState.Lf.release();
        if (Logs.isEnabled()) Logs.debug(logTag, "lfHandle:relinquish:isObtainedHere==true,relinquish");
    }

    @Override
    public synchronized boolean isPowered() {
        // Reports only whether the Lf state is held, not whether the pins are up; poweredOnHere
        // tracks the pins.
        final boolean isObtainedHere = FunctionPowerState.Lf.isHeld();
        if (Logs.isEnabled()) Logs.debug(logTag, "lfHandle:isObtainedHere==", isObtainedHere);
        return isObtainedHere;
    }


    @Override
    public UhfConfig getConfig() {
        return powerControl;
    }

    /**
     * Both accessors below are read at call time, so declaring powerControl before them is fine
     * even though field initializers run in order.
     */
    UhfConfig powerControl = new UhfConfig() {
        @Override
        public UhfModeSelection getModeSelection() {
            return buildModeAccess;
        }

        @Override
        public UhfCapabilitySelection getCapabilitySelection() {
            return moduleModelAccess;
        }
    };
    private final UhfConfig.UhfModeSelection buildModeAccess = new UhfConfig.UhfModeSelection() {
        @Override
        public UhfBuildMode getMode() {
            return FunctionModels.rfidBuildModes.get();
        }

        @Override
        public void setMode(UhfBuildMode sdkLfBuildMode) throws IOException {
            // Writes the stored mode and passes store failures on as IOException. The next
            // getPortName() and power step read the new value.
            FunctionModels.rfidBuildModes.set(sdkLfBuildMode);
        }

        @Override
        public boolean isAvailable() {
            return FunctionModels.rfidBuildModes.isModifiable();
        }

        @Override
        public Set<UhfBuildMode> getModes() {
            return FunctionModels.rfidBuildModes.getOptions();
        }
    };
    UhfConfig.UhfCapabilitySelection moduleModelAccess = new UhfConfig.UhfCapabilitySelection() {
        @Override
        public UhfModel getCapability() {
            return FunctionModels.rfidModels.get();
        }

        @Override
        public void setCapability(UhfModel lfModel) throws IOException {
            // Changes which model the handle's setCapability() will accept and power.
            FunctionModels.rfidModels.set(lfModel);
        }

        @Override
        public boolean isAvailable() {
            return FunctionModels.rfidModels.isModifiable();
        }

        @Override
        public Set<UhfModel> getCapabilities() {
            return FunctionModels.rfidModels.getOptions();
        }
    };
}

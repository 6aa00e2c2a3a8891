/*
 * Powers the UHF RFID module up and down and tells callers which serial device to use, based on a
 * persisted build mode. open switches on the pins for the current mode and records that mode, and
 * close switches off the pins of the recorded mode. fetchCapabilities, closeDevice and isPowered
 * instead track ownership through FunctionPowerLock.Uhf, independent of pin state. The two config
 * objects read and change the persisted mode and module model that getPortName and open consult.
 */
package com.ralvivan.iot.support.function.power;

import com.ralvivan.iot.common.settings.choice.PersistentChoice;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.radio.usb.UsbChannelOwner;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.iot.support.shell.ShellLog;

import java.io.IOException;
import java.util.Set;

final class UhfHandle extends ProductManager.DriverSet.RfidDriver {
    private final static String logTag = "HandleOfUhf";
    private boolean uhfObtained;
    private RfidBuildMode openedMode;

    UsbChannelOwner uhfDevice;
    /**
     * This is the same object the mode selection writes through, so setMode changes what the next
     * getPortName and open see.
     */
    PersistentChoice<RfidBuildMode> buildMode = ModuleModelSets.buildInModes;

    @Override
    public String getPortName() {
        switch (buildMode.get()) {
            case BuildIn: {
                if (ShellLog.isEnabled()) {
                    ShellLog.info(logTag, "uhfHandle:serialportName:BuildIn");
                }
                return SerialPort2.ttyHSL1_InnerUhf_FarIR.getDevicePath();
            }
            case DefaultAsBuildOut: {
                if (ShellLog.isEnabled()) {
                    ShellLog.info(logTag, "uhfHandle:serialportName:DefaultAsBuildOut");
                }
                return SerialPort2.ttyHSL0_BB.getDevicePath();
            }
            default: {
                // Any mode other than the two handled has no port on this board, so an exception
                // is thrown instead of returning a path.
                throw new IllegalStateException("Unknown uhf build mode ,update sdk please");
            }
        }
    }

    @Override
    public synchronized void open() {
        // Recording the mode lets close release exactly the pins acquired here, even if the mode
        // changes while the module is open. Any other mode matches no case and touches no pins.
        openedMode = buildMode.get();
        switch (openedMode) {
            case BuildIn: {
                // ldo_fb_en and usb_dcdc_25a_en are counted and may already be on for another
                // user; uart_sel1_en and gpio_fb2 are switched directly.
                CountedPin.uart_sel1_en.powerOff();
                CountedPin.ldo_fb_en.acquire();
                CountedPin.gpio_fb2.powerOn();
                CountedPin.usb_dcdc_25a_en.acquire();
                break;
            }
            case DefaultAsBuildOut: {
                // The external mode shares usb_dcdc_25a_en with the built-in mode, and its counter
                // keeps that rail on while any holder remains.
                CountedPin.usb_dcdc_25a_en.acquire();
                CountedPin.ldo_bb_en.acquire();
                break;
            }
        }
    }

    @Override
    public synchronized void close() {
        // Without a prior open, the current mode is used, and releasing a pin whose count is zero
        // then fails the Checks in CountedPin.
        RfidBuildMode mode = openedMode != null ? openedMode : buildMode.get();
        openedMode = null;
        switch (mode) {
            case BuildIn: {
                CountedPin.ldo_fb_en.release();
                CountedPin.gpio_fb2.powerOff();
                CountedPin.usb_dcdc_25a_en.release();
                break;
            }
            case DefaultAsBuildOut: {
                CountedPin.usb_dcdc_25a_en.release();
                CountedPin.ldo_bb_en.release();
                break;
            }
        }
    }

    /**
     * 冲突时返回冲突的功能名单
     */
    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        // Obtaining a second time through this handle is rejected rather than counted.
        Checks.require(!isPowered(), "uhfHandle want to obtain but had obtained here");
        Set<ProductManager.Capability> obtainOrCollision = FunctionPowerLock.Uhf.obtain();
        if (ShellLog.isEnabled()) {
            ShellLog.debug(logTag, "uhfHandle:obtainOrCollision:", obtainOrCollision);
        }
        return obtainOrCollision;
    }

    @Override
    public synchronized void closeDevice() {
        if (ShellLog.isEnabled()) {
            ShellLog.debug(logTag, "uhfHandle:relinquish");
        }
        // Only a handle that reports the lock as obtained may relinquish it.
        Checks.require(isPowered(), "uhfHandle want to relinquish but not obtained here");
        FunctionPowerLock.Uhf.relinquish();
        if (ShellLog.isEnabled()) {
            ShellLog.debug(logTag, "uhfHandle:relinquish:isObtainedHere==true,relinquish");
        }
    }

    @Override
    public synchronized boolean isPowered() {
        final boolean isObtainedHere;
        // Reflects FunctionPowerLock ownership, not whether open has switched any pin.
        isObtainedHere = FunctionPowerLock.Uhf.isObtained();
        if (ShellLog.isEnabled()) {
            ShellLog.debug(logTag, "uhfHandle:isObtainedHere==", isObtainedHere);
        }
        return isObtainedHere;
    }

    @Override
    public RfidConfig getConfig() {
        return uhfControls;
    }


    /**
     * The getters read configControl and moduleControl at call time, so declaring those fields
     * further down still leaves no null at use.
     */
    private final RfidConfig uhfControls = new RfidConfig() {
        @Override
        public RfidModeSelection getModeSelection() {
            return configControl;
        }

        @Override
        public RfidCapabilitySelection getCapabilitySelection() {
            return moduleControl;
        }
    };

    private final RfidConfig.RfidModeSelection configControl = new RfidConfig.RfidModeSelection() {
        @Override
        public RfidBuildMode getMode() {
            return ModuleModelSets.buildInModes.get();
        }

        @Override
        public void setMode(RfidBuildMode uhfConfiguration) throws IOException {
            // Any IOException from the choice passes to the caller; a handle that is already open
            // still closes with its recorded mode.
            ModuleModelSets.buildInModes.set(uhfConfiguration);
        }

        @Override
        public boolean isAvailable() {
            return ModuleModelSets.buildInModes.isSelectable();
        }

        @Override
        public Set<RfidBuildMode> getModes() {
            return ModuleModelSets.buildInModes.getOptions();
        }
    };

    private final RfidConfig.RfidCapabilitySelection moduleControl = new RfidConfig.RfidCapabilitySelection() {
        @Override
        public RfidModel getCapability() {
            return ModuleModelSets.rfidModels.get();
        }

        @Override
        public void setCapability(RfidModel uhfModuleModel) throws IOException {
            ModuleModelSets.rfidModels.set(uhfModuleModel);
        }

        @Override
        public boolean isAvailable() {
            return ModuleModelSets.rfidModels.isSelectable();
        }

        @Override
        public Set<RfidModel> getCapabilities() {
            return ModuleModelSets.rfidModels.getOptions();
        }
    };
}

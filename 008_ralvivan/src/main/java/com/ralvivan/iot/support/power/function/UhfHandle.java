/*
 * Powers a UHF reader in one of two build modes, picked by a stored setting, and for BuildIn also
 * by a stored model. Callers take the Uhf power state with fetchCapabilities(). open() then raises
 * the counted pins, plus a USB channel for DefaultAsBuildOut, and close() lowers them.
 * closeDevice() gives the state back. poweredOnHere and openedMode tie close() to the open()
 * before it, and getPortName() picks the serial device for the current mode.
 */
package com.ralvivan.iot.support.power.function;

import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet;
import com.ralvivan.iot.support.radio.usb.UsbChannelOwner;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.iot.support.shell.Logs;

import java.io.IOException;
import java.util.Set;

final class UhfHandle extends DriverSet.RfidDriver {

    /**
     * Same Setting as FunctionModels.uhfBuildModes, which controlAccessor writes, so a mode change
     * shows up on the next getPortName() or open().
     */
    com.ralvivan.iot.common.config.store.Setting<RfidBuildMode> buildMode = FunctionModels.uhfBuildModes;
    com.ralvivan.iot.common.config.store.Setting<RfidModel> moduleModel = FunctionModels.uhfModels;

    /**
     * True from a finished open() until close(); it blocks a second open() and a close() without
     * an open().
     */
    private boolean poweredOnHere;
    /**
     * Holds the mode open() switched on. close() switches on this value instead of buildMode, so a
     * mode change in between does not change what gets turned off.
     */
    private RfidBuildMode openedMode;
    private static final String logTag = "HandleOfUhf";
    /**
     * Non-null only while the DefaultAsBuildOut path is open. open() refuses to replace a live
     * channel, and close() releases and clears it.
     */
    UsbChannelOwner usbControl;

    UhfHandle() {
    }


    @Override
    public String getPortName() {
        // DefaultAsBuildOut uses /dev/ttyHSL0 and BuildIn uses /dev/ttyHSL3; any other mode throws
        // IllegalStateException.
        switch (buildMode.get()) {
            default:
                throw new IllegalStateException("Unknown uhf build mode ,update sdk please");
            case DefaultAsBuildOut:
                if (Logs.isEnabled()) Logs.info(logTag, "uhfHandle:serialportName:DefaultAsBuildOut");
                return TtyPort.ttyHSL0_JecketAsUhf.getPath();
            case BuildIn:
                if (Logs.isEnabled()) Logs.info(logTag, "uhfHandle:serialportName:BuildIn");
                return TtyPort.ttyHSL3_Fb.getPath();
        }
    }


    @Override
    public synchronized void open() {
        // Order check: the Uhf state must be held through fetchCapabilities(), and the pins must
        // not yet be up from this instance.
        Checks.checkState(isPowered(), "uhf want to powerOn but not obtained here");
        Checks.checkState(!poweredOnHere, "uhf want to powerOn but had poweredOnHere");

        // Recorded before the switch, so an unknown mode still throws with poweredOnHere left
        // false and nothing powered.
        openedMode = buildMode.get();
        switch (openedMode) {
            default:
                throw new IllegalStateException("Unknown uhf build mode ,update sdk please");
            case DefaultAsBuildOut:
                Checks.checkState(usbControl == null, "uhf want to powerOn but had usbControl");
                // ldo_bb_en is counted and also used by SamCardHandle, so it may already be on.
                // The USB channel is opened and powered only for this mode.
                PowerPin.ldo_bb_en.increaseUse();
                usbControl = UsbChannelOwner.open(UsbChannelOwner.ChannelId.channel3);
                usbControl.powerOn();
                if (Logs.isEnabled()) Logs.info(logTag, "uhfHandle:powerOn:DefaultAsBuildOut");


                break;
            case BuildIn:
                switch (moduleModel.get()) {
                    default:
                        throw new UnsupportedOperationException("The current SDK version is too old,please contact company for updating the SDK");
                    case Rlm300:
                        // Rlm300 needs only ldo_fb_en, while NANO also takes gpio_fb2 first. An
                        // unknown model throws before any pin changes.
                        PowerPin.ldo_fb_en.increaseUse();
                        break;
                    case NANO:
                        PowerPin.gpio_fb2.increaseUse();
                        PowerPin.ldo_fb_en.increaseUse();
                        break;
                }
                if (Logs.isEnabled()) Logs.info(logTag, "uhfHandle:powerOn:BuildIn");
                break;
        }
        poweredOnHere = true;

    }

    /**
     * close() switches off the build mode that open() used, and must see the same model as open().
     * Otherwise the counted pins and the USB channel go out of balance.
     */
    @Override
    public synchronized void close() {
        Checks.checkState(isPowered(), "uhf want to powerOff but not obtained here");
        Checks.checkState(poweredOnHere, "uhf want to powerOff but not poweredOnHere");

        switch (openedMode) {
            default:
                throw new IllegalStateException("Unknown uhf build mode ,update sdk please");
            case DefaultAsBuildOut:
                // Reverses the DefaultAsBuildOut steps: the counted supply is dropped, the channel
                // is released, and the field is cleared so a later open() passes its null check.
                Checks.checkState(usbControl != null, "uhf want to powerOn but not usbControl");
                PowerPin.ldo_bb_en.decreaseUse();
                usbControl.release();
                usbControl = null;
                if (Logs.isEnabled()) Logs.info(logTag, "uhfHandle:powerOff:DefaultAsBuildOut");

                break;
            case BuildIn:
                // Unlike the mode, the model is read again here, so the model seen now picks which
                // pins are lowered.
                switch (moduleModel.get()) {
                    default:
                        throw new UnsupportedOperationException("The current SDK version is too old,please contact company for updating the SDK");
                    case Rlm300:
                        PowerPin.ldo_fb_en.decreaseUse();
                        break;
                    case NANO:
                        PowerPin.ldo_fb_en.decreaseUse();
                        PowerPin.gpio_fb2.decreaseUse();
                        break;
                }
                if (Logs.isEnabled()) Logs.info(logTag, "uhfHandle:powerOff:BuildIn");
                break;
        }
        poweredOnHere = false;


    }

    @Override
    public synchronized Set<Capability> fetchCapabilities() {
        // A second obtain from this handle is refused. The set from
        // FunctionPowerState.Uhf.obtain() is returned as is.
        Checks.checkState(!isPowered(), "uhfHandle want to obtain but had obtained here");

        Set<Capability> shared = FunctionPowerState.Uhf.obtain();
        if (Logs.isEnabled()) Logs.debug(logTag, "uhfHandle:obtainOrCollision:", shared);
        return shared;

    }

    @Override
    public synchronized void closeDevice() {
        if (Logs.isEnabled()) Logs.debug(logTag, "uhfHandle:relinquish");
        Checks.checkState(isPowered(), "uhfHandle want to relinquish but not obtained here");

        // Releases only the Uhf state. close() must already have run, or poweredOnHere and
        // usbControl stay set.
        FunctionPowerState.Uhf.release();
        if (Logs.isEnabled()) Logs.debug(logTag, "uhfHandle:relinquish:isObtainedHere==true,relinquish");
    }

    @Override
    public synchronized boolean isPowered() {
        final boolean isObtainedHere = FunctionPowerState.Uhf.isHeld();
        if (Logs.isEnabled()) Logs.debug(logTag, "uhfHandle:isObtainedHere==", isObtainedHere);
        return isObtainedHere;

    }


    @Override
    public RfidConfig getConfig() {
        return controlAccess;
    }

    private final RfidConfig controlAccess = new RfidConfig() {
        @Override
        public RfidModeSelection getModeSelection() {
            return controlAccessor;
        }

        @Override
        public RfidCapabilitySelection getCapabilitySelection() {
            return moduleModelAccess;
        }
    };
    private final RfidConfig.RfidModeSelection controlAccessor = new RfidConfig.RfidModeSelection() {
        @Override
        public RfidBuildMode getMode() {
            return FunctionModels.uhfBuildModes.get();
        }

        @Override
        public void setMode(RfidBuildMode uhfConfiguration) throws IOException {
            // Writes the stored mode and passes store failures on as IOException. The change takes
            // effect at the next open() or getPortName().
            FunctionModels.uhfBuildModes.set(uhfConfiguration);
        }

        @Override
        public boolean isAvailable() {
            return FunctionModels.uhfBuildModes.isModifiable();
        }

        @Override
        public Set<RfidBuildMode> getModes() {
            return FunctionModels.uhfBuildModes.getOptions();
        }
    };
    private final RfidConfig.RfidCapabilitySelection moduleModelAccess = new RfidConfig.RfidCapabilitySelection() {
        @Override
        public RfidModel getCapability() {
            return FunctionModels.uhfModels.get();
        }

        @Override
        public void setCapability(RfidModel uhfModuleModel) throws IOException {
            // Changes the model that the next open() and close() read; changing it between the two
            // is what the close() note warns about.
            FunctionModels.uhfModels.set(uhfModuleModel);
        }

        @Override
        public boolean isAvailable() {
            return FunctionModels.uhfModels.isModifiable();
        }

        @Override
        public Set<RfidModel> getCapabilities() {
            return FunctionModels.uhfModels.getOptions();
        }
    };
}

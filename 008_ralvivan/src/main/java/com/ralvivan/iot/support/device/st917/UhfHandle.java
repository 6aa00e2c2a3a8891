/*
 * Powers the reader's supply lines on and off through GpioPin according to the build mode stored
 * in BuildModes.uhfBuildMode, picks the serial port for that mode, and reports or gives up its
 * claim on the shared Uhf power statement. The mode is read through the global ProductManager on
 * each call, so a mode change affects the next port lookup or open. open records the mode it used
 * so that close can undo the same lines.
 */
package com.ralvivan.iot.support.device.st917;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.Logger;

import java.io.IOException;
import java.util.Set;

class UhfHandle extends ProductManager.DriverSet.RfidDriver {

    @Override
    public String getPortName() {
        // DefaultAsBuildOut selects ttysWK2 and BuildIn selects ttysWK1; any other mode throws
        // IllegalStateException.
        switch (ProductManager.getInstance().getDriverSet().getRfidDriver().getConfig().getModeSelection().getMode()) {
            case DefaultAsBuildOut:
                return TtysWkPort.ttysWK2_Uhf_FarIr.getDevicePath();
            case BuildIn:
                return TtysWkPort.ttysWK1_FingerPrintOnly.getDevicePath();
            default:
                throw new IllegalStateException("Unknown uhf build mode ,update sdk please");
        }
    }

    @Override
    public synchronized void open() {
        // Kept so close powers down the lines this call switched on, even if the stored mode
        // changes in between.
        openedMode = ProductManager.getInstance().getDriverSet().getRfidDriver().getConfig().getModeSelection().getMode();
        switch (openedMode) {
            case DefaultAsBuildOut:
                GpioPin.XT_DC_IN_EN.setEnabled(true);
                GpioPin.XT_VBAT_OUT_EN.setEnabled(true);
                // XT_GPIO_112 is driven low only in this mode, and close leaves it as it is.
                GpioPin.XT_GPIO_112.setEnabled(false);
                if (Logger.isEnabled())
                    Logger.debug(TAG, "uhfHandle:powerOn");
                break;
            case BuildIn:
                GpioPin.XT_VCC_3V3_EN.setEnabled(true);
                break;
            default:
                throw new IllegalStateException("Unknown uhf build mode ,update sdk please");
        }
    }

    @Override
    public synchronized void close() {
        // Falls back to the current mode when open was never called; openedMode is cleared before
        // the switch, so a second close reads the mode again instead of reusing the old one.
        RfidBuildMode mode = openedMode != null ? openedMode : ProductManager.getInstance().getDriverSet().getRfidDriver().getConfig().getModeSelection().getMode();
        openedMode = null;
        switch (mode) {
            case DefaultAsBuildOut:
                GpioPin.XT_DC_IN_EN.setEnabled(false);
                // On KitKat GpioPin ignores this request, so the battery output stays on after
                // close.
                GpioPin.XT_VBAT_OUT_EN.setEnabled(false);
                if (Logger.isEnabled())
                    Logger.debug(TAG, "uhfHandle:powerOff");
                break;
            case BuildIn:
                GpioPin.XT_VCC_3V3_EN.setEnabled(false);
                break;
            default:
                throw new IllegalStateException("Unknown uhf build mode ,update sdk please");
        }
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        Set<ProductManager.Capability> sf = FunctionPowerStatement.Uhf.obtain();
        if (Logger.isEnabled())
            Logger.debug(TAG, "uhfHandle:obtainOrCollision:", sf);
        return sf;
    }

    @Override
    public synchronized void closeDevice() {
        if (Logger.isEnabled())
            Logger.debug(TAG, "uhfHandle:relinquish");
        if (FunctionPowerStatement.Uhf.isObtained()) {
            FunctionPowerStatement.Uhf.relinquish();
            if (Logger.isEnabled())
                Logger.debug(TAG, "uhfHandle:relinquish:isObtainedHere==true,relinquish");
        } else {
            if (Logger.isEnabled())
                Logger.debug(TAG, "uhfHandle:relinquish:isObtainedHere==false,do nothing");
        }
    }

    @Override
    public synchronized boolean isPowered() {
        boolean isObtainedHere = FunctionPowerStatement.Uhf.isObtained();
        if (Logger.isEnabled())
            Logger.debug(TAG, "uhfHandle:isObtainedHere==", isObtainedHere);
        return isObtainedHere;
    }

    @Override
    public RfidConfig getConfig() {
        return rfidConfig;
    }

    private final static String TAG = "HandleOfUhf";
    private RfidBuildMode openedMode;

    /**
     * Reads modeSelection through the enclosing instance at call time, so its declaration after
     * this field causes no problem.
     */
    private final RfidConfig rfidConfig = new RfidConfig() {
        @Override
        public RfidCapabilitySelection getCapabilitySelection() {
            return null;
        }

        @Override
        public RfidModeSelection getModeSelection() {
            return modeSelection;
        }
    };

    /**
     * Reads and writes the shared BuildModes.uhfBuildMode option, so every UhfHandle sees the same
     * mode; setMode passes on any IOException from set, and isAvailable returns isFixed.
     */
    private final RfidConfig.RfidModeSelection modeSelection = new RfidConfig.RfidModeSelection() {
        @Override
        public RfidBuildMode getMode() {
            return BuildModes.uhfBuildMode.get();
        }

        @Override
        public void setMode(RfidBuildMode uhfConfiguration) throws IOException {
            BuildModes.uhfBuildMode.set(uhfConfiguration);
        }

        @Override
        public boolean isAvailable() {
            return BuildModes.uhfBuildMode.isFixed();
        }

        @Override
        public Set<RfidBuildMode> getModes() {
            return null;
        }
    };
}

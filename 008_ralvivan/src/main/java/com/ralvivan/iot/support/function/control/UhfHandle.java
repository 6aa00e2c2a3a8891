/*
 * Powers the UHF reader in one of two build modes and tracks its claim on shared power through
 * PowerFunction.Uhf. open reads the mode from ProductManager's current driver set, switches the
 * rails and ttyHSL1 routing for that mode and remembers it in openedMode; close undoes the same
 * mode and clears the field. The mode is persisted in BuildModeConfigs.uhfBuildModeConfig through
 * the config objects at the end.
 */
package com.ralvivan.iot.support.function.control;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.LogUtil;

import java.io.IOException;
import java.util.Set;

final class UhfHandle extends ProductManager.DriverSet.RfidDriver {
    private static final String TAG = "HandleOfUhf";
    private RfidBuildMode openedMode;


    @Override
    public String getPortName() {
        // Both modes lead to the same ttyHSL1 path and differ only in the log line; an unknown
        // mode throws IllegalStateException.
        switch (ProductManager.getInstance().getDriverSet().getRfidDriver().getConfig().getModeSelection().getMode()) {
            case DefaultAsBuildOut:
                if (LogUtil.isEnabled())
                    LogUtil.info(TAG, "uhfHandle:serialportName:DefaultAsBuildOut");
                return SerialPortDevice.ttyHSL1.getPath();
            case BuildIn:
                if (LogUtil.isEnabled())
                    LogUtil.info(TAG, "uhfHandle:serialportName:BuildIn");
                return SerialPortDevice.ttyHSL1.getPath();
            default:
                throw new IllegalStateException("Unknown uhf build mode ,update sdk please");
        }


    }

    @Override
    public synchronized void open() {
        // The build mode is remembered, so close turns off the rails that open turned on even if
        // the mode changes in between.
        openedMode = ProductManager.getInstance().getDriverSet().getRfidDriver().getConfig().getModeSelection().getMode();
        switch (openedMode) {
            // External mode: both supply rails on, XT_GPIO_112 held low and routing ttysWk2 (only
            // uart bit B set).
            case DefaultAsBuildOut:
                XtPin.XT_DC_IN_EN.setEnabled(true);
                XtPin.XT_VBAT_OUT_EN.setEnabled(true);
                XtPin.XT_GPIO_112.setEnabled(false);
                SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk2);
                if (LogUtil.isEnabled())
                    LogUtil.info(TAG, "uhfHandle:powerOn:DefaultAsBuildOut");
                break;
            case BuildIn:
                // Internal mode needs only the 3.3 V rail and routing ttysWk1 (only uart bit A
                // set).
                XtPin.XT_VCC_3V3_EN.setEnabled(true);
                SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk1);
                if (LogUtil.isEnabled())
                    LogUtil.info(TAG, "uhfHandle:powerOn:BuildIn");
                break;

            default:
                throw new IllegalStateException("Unknown uhf build mode ,update sdk please");
        }
    }

    @Override
    public synchronized void close() {
        // Falls back to the currently saved mode when close runs without a prior open, for example
        // right after construction.
        RfidBuildMode mode = openedMode != null ? openedMode : ProductManager.getInstance().getDriverSet().getRfidDriver().getConfig().getModeSelection().getMode();
        // Cleared before the switch, so a second close with no open in between uses the saved mode
        // again.
        openedMode = null;
        switch (mode) {
            case DefaultAsBuildOut:
                XtPin.XT_DC_IN_EN.setEnabled(false);
                XtPin.XT_VBAT_OUT_EN.setEnabled(false);
                // ttysWk0 sets both uart bits low in either mode.
                SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk0);
                if (LogUtil.isEnabled())
                    LogUtil.info(TAG, "uhfHandle:powerOff:DefaultAsBuildOut");
                break;
            case BuildIn:
                XtPin.XT_VCC_3V3_EN.setEnabled(false);
                SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk0);
                if (LogUtil.isEnabled())
                    LogUtil.info(TAG, "uhfHandle:powerOff:BuildIn");
                break;
            default:
                throw new IllegalStateException("Unknown uhf build mode ,update sdk please");
        }
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        // The set from PowerFunction.Uhf.obtain is returned as is and logged only when LogUtil is
        // enabled.
        Set<ProductManager.Capability> sf = PowerFunction.Uhf.obtain();//功能驱动接口在需要加锁时调用此函数来加锁

        //******************日志处理****************
        if (LogUtil.isEnabled()) {
            LogUtil.debug(TAG, "uhfHandle:obtainOrCollision:", sf);
        }
        return sf;
    }

    @Override
    public synchronized void closeDevice() {
        if (LogUtil.isEnabled()) {
            LogUtil.debug(TAG, "uhfHandle:relinquish");
        }
        // Release only when held here, so repeated closeDevice calls change nothing.
        if (PowerFunction.Uhf.isLockedHere()) {//功能驱动接口在需要释放锁时调用此函数来根据锁的状态释放锁
            PowerFunction.Uhf.release();
            if (LogUtil.isEnabled()) {
                LogUtil.debug(TAG, "uhfHandle:relinquish:isObtainedHere==true,relinquish");
            }
        } else {
            if (LogUtil.isEnabled()) {
                LogUtil.debug(TAG, "uhfHandle:relinquish:isObtainedHere==false,do nothing");
            }
        }

    }

    @Override
    public synchronized boolean isPowered() {

        // Reports the lock, not the pin levels; open and close never touch PowerFunction.Uhf.
        boolean isObtainedHere = PowerFunction.Uhf.isLockedHere();//功能驱动接口在需要判断锁的状态时调用此函数来判断锁的状态
        if (LogUtil.isEnabled()) {
            LogUtil.debug(TAG, "uhfHandle:isObtainedHere==", isObtainedHere);
        }
        return isObtainedHere;
    }

    @Override
    public RfidConfig getConfig() {
        return uhfHandleAccess;
    }

    /**
     * getCapabilitySelection returns null; only the mode selection is backed by storage.
     */
    private final RfidConfig uhfHandleAccess = new RfidConfig() {
        @Override
        public RfidConfig.RfidModeSelection getModeSelection() {
            return uhfBuildModeAccess;
        }

        @Override
        public RfidConfig.RfidCapabilitySelection getCapabilitySelection() {
            return null;
        }
    };

    /**
     * getMode loads on each call, so open and getPortName see a mode saved with setMode at once;
     * setMode may throw IOException from save, and isAvailable reports whether that config is
     * writable.
     */
    private final RfidConfig.RfidModeSelection uhfBuildModeAccess = new RfidConfig.RfidModeSelection() {
        @Override
        public RfidBuildMode getMode() {
            return BuildModeConfigs.uhfBuildModeConfig.load();
        }

        @Override
        public void setMode(RfidBuildMode uhfConfiguration) throws IOException {
            BuildModeConfigs.uhfBuildModeConfig.save(uhfConfiguration);
        }

        @Override
        public boolean isAvailable() {
            return BuildModeConfigs.uhfBuildModeConfig.isWritable();
        }

        @Override
        public Set<RfidBuildMode> getModes() {
            return null;
        }
    };




}

/*
 * Drives the low-frequency reader, whose serial port and power pins depend on the lfBuildMode
 * setting and on the most recently chosen transceiver model. setCapability records the model and
 * raises the pins for the current mode. start lowers those pins and clears the model, and
 * setCapability calls start first when a model is already set. Power ownership goes through the
 * FunctionPowerStatement.Lf flag, and getConfig exposes only a mode selection backed by
 * BuildModes.lfBuildMode.
 */
package com.ralvivan.iot.support.device.st917;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.util.DebugLog;

import java.io.IOException;
import java.util.Set;

class LfHandle extends ProductManager.DriverSet.UhfDriver {

    private final static String TAG = "HandleOfLf";
    /**
     * Non-null only between setCapability and the next start. start uses it to know which pins to
     * lower, and returns early while it is null.
     */
    private ProductManager.DriverSet.UhfDriver.UhfModel transceiverModel;

    LfHandle() {
        super();
    }

    @Override
    public String getPortName() {
        if (DebugLog.isEnabled())
            DebugLog.debug(TAG, "当前低频配置为：", ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode());
        // The mode is read through ProductManager's driver set, not through lfModuleAccessor.
        // DefaultAsBuildIn picks ttysWK3_LfOnly, which HfHandle also uses; BuildOut picks
        // ttysWK2_Uhf_FarIr; any other mode throws.
        switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
            case DefaultAsBuildIn:
                return TtysWkPort.ttysWK3_LfOnly.getDevicePath();
            case BuildOut:
                return TtysWkPort.ttysWK2_Uhf_FarIr.getDevicePath();
            default:
                throw new UnsupportedOperationException();
        }
    }


    @Override
    public synchronized void setCapability(ProductManager.DriverSet.UhfDriver.UhfModel transceiverModel) {
        // A null model is rejected before any state changes.
        if (transceiverModel == null) {
            throw new IllegalArgumentException();
        }
        if (this.transceiverModel != null) {
            // If a model is already set, start powers it down and clears the field first, so the
            // previous model's pins are lowered before the new ones are raised.
            this.start();
        }
        // The model is stored before the pins are set, and start reads this value later.
        this.transceiverModel = transceiverModel;
        if (DebugLog.isEnabled())
            DebugLog.debug(TAG, "当前低频配置为：", ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode());
        // Example: in BuildOut with ModelC_125k6930, only XT_VBAT_OUT_EN is raised. With ModelA or
        // ModelD, both XT_VBAT_OUT_EN and XT_DC_IN_EN are raised. In DefaultAsBuildIn, only
        // XT_LF_EN is raised, whatever the model.
        switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
            case DefaultAsBuildIn:
                GpioPin.XT_LF_EN.set(true);
                break;
            case BuildOut:
                switch (transceiverModel) {
                    case ModelA_134k6900:
                        GpioPin.XT_VBAT_OUT_EN.set(true);
                        GpioPin.XT_DC_IN_EN.set(true);
                        break;
                    case ModelB_134k6830:
                    case ModelB2_134k6830:
                    case ModelC_125k6930:
                        GpioPin.XT_VBAT_OUT_EN.set(true);
                        break;
                    case ModelD_134kSmcHrm20:
                        GpioPin.XT_VBAT_OUT_EN.set(true);
                        GpioPin.XT_DC_IN_EN.set(true);
                        break;
                    default:
                        throw new IllegalStateException("unknown lf model");
                }
                break;
            default:
                throw new UnsupportedOperationException("unknown lf configuration");
        }
    }

    @Override
    public synchronized void start() {
        // With no model set there is nothing to lower, so calls after the first are no-ops.
        if (transceiverModel == null) {
            return;
        }
        if (DebugLog.isEnabled())
            DebugLog.debug(TAG, "当前低频配置为：", ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode());

        // The mode is read again here. If it changed since setCapability, the pins lowered are
        // those of the current mode, not the ones that were raised.
        switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
            case DefaultAsBuildIn:

                // In built-in mode every known model lowers only XT_LF_EN, but the per-model cases
                // still reject an unknown model with IllegalStateException.
                switch (transceiverModel) {
                    case ModelA_134k6900:
                    case ModelB_134k6830:
                    case ModelB2_134k6830:
                        GpioPin.XT_LF_EN.set(false);
                        break;
                    case ModelC_125k6930:
                        // ModelC in built-in mode lowers XT_LF_EN like the other models.
                        GpioPin.XT_LF_EN.set(false);
                        break;
                    case ModelD_134kSmcHrm20:
                        GpioPin.XT_LF_EN.set(false);
                        break;
                    default:
                        throw new IllegalStateException("unknown lf model");
                }
                break;
            case BuildOut:
                // Each BuildOut case lowers exactly the pins setCapability raised for that model:
                // both pins for ModelA and ModelD, and XT_VBAT_OUT_EN alone for ModelB, ModelB2
                // and ModelC.
                switch (transceiverModel) {
                    case ModelA_134k6900:
                        GpioPin.XT_DC_IN_EN.set(false);
                        GpioPin.XT_VBAT_OUT_EN.set(false);
                        break;
                    case ModelB_134k6830:
                    case ModelB2_134k6830:
                        GpioPin.XT_VBAT_OUT_EN.set(false);
                        break;
                    case ModelC_125k6930:
                        GpioPin.XT_VBAT_OUT_EN.set(false);
                        break;
                    case ModelD_134kSmcHrm20:
                        GpioPin.XT_DC_IN_EN.set(false);
                        GpioPin.XT_VBAT_OUT_EN.set(false);
                        break;
                    default:
                        throw new IllegalStateException("unknown lf model");
                }
                break;
            default:
                throw new UnsupportedOperationException("unknown lf configuration");
        }
        // The model is cleared only after the pins are lowered. If a switch above throws, the
        // model stays set.
        transceiverModel = null;
    }


    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        // ConflictTable does not mark Lf as parallel with HfB. While HfB's flag is blocked, this
        // returns a set holding HfB and the Lf flag is not taken.
        Set<ProductManager.Capability> sf = FunctionPowerStatement.Lf.obtain();
        if (DebugLog.isEnabled())
            DebugLog.debug(TAG, "lfHandle:obtainOrCollision:", sf);
        return sf;
    }

    @Override
    public synchronized void closeDevice() {
        if (DebugLog.isEnabled())
            DebugLog.debug(TAG, "lfHandle:relinquish");
        // Only a flag held here is released; the else branch only logs.
        if (FunctionPowerStatement.Lf.isObtained()) {
            FunctionPowerStatement.Lf.relinquish();
            if (DebugLog.isEnabled())
                DebugLog.debug(TAG, "lfHandle:relinquish:isObtainedHere==true,relinquish");
        } else {
            if (DebugLog.isEnabled())
                DebugLog.debug(TAG, "lfHandle:relinquish:isObtainedHere==false,do nothing");
        }
    }


    @Override
    public synchronized boolean isPowered() {

        boolean isObtainedHere = FunctionPowerStatement.Lf.isObtained();
        if (DebugLog.isEnabled())
            DebugLog.debug(TAG, "lfHandle:isObtainedHere==", isObtainedHere);
        return isObtainedHere;
    }

    @Override
    public UhfConfig getConfig() {
        return lfModuleAccessor;
    }

    /**
     * getCapabilitySelection returns null, so only the mode selection of this config is usable.
     */
    UhfConfig lfModuleAccessor = new UhfConfig() {
        @Override
        public UhfModeSelection getModeSelection() {
            return lfBuildModeAccessor;
        }

        @Override
        public UhfCapabilitySelection getCapabilitySelection() {
            return null;
        }
    };

    /**
     * setMode persists through BuildModes.lfBuildMode and may throw IOException. The rest of this
     * class reads the mode through ProductManager's driver set, not through this accessor
     * directly.
     */
    private final UhfConfig.UhfModeSelection lfBuildModeAccessor = new UhfConfig.UhfModeSelection() {
        @Override
        public UhfBuildMode getMode() {
            return BuildModes.lfBuildMode.get();
        }

        @Override
        public void setMode(UhfBuildMode lfBuildMode) throws IOException {
            BuildModes.lfBuildMode.set(lfBuildMode);
        }

        @Override
        public boolean isAvailable() {
            return BuildModes.lfBuildMode.isConfigurable();
        }

        @Override
        public Set<UhfBuildMode> getModes() {
            return BuildModes.lfBuildMode.getCandidates();
        }
    };
}

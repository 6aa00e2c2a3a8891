/*
 * Drives the LF reader in one of two build modes, DefaultAsBuildIn or BuildOut, read afresh on
 * every call from the mode selection reached through ProductManager's current driver set.
 * setCapability switches the pins on and start switches them off, each with a pin sequence per
 * mode. fetchCapabilities and closeDevice then claim and return Lf_Inner or LF_Outer. Mode and
 * model choices are stored in BuildModeTable's LF tables through the accessor objects, and every
 * mode-dependent method is synchronized on the handle.
 */
package com.ralvivan.iot.support.handle;

import com.ralvivan.iot.common.base.config.ModeHolder;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.util.Checks;
import com.ralvivan.iot.support.util.LogUtil;

import java.io.IOException;
import java.util.Set;

final class LfHandle extends ProductManager.DriverSet.UhfDriver {
    private final static String LOG_TAG = "HandleOfLf";
    ModeHolder<ProductManager.DriverSet.UhfDriver.UhfModel> buildModelHolder = BuildModeTable.lfModels;

    @Override
    public String getPortName() {
        // Both supported modes use the same serial port, ttyHSL3; any other mode throws
        // UnsupportedOperationException.
        switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
            case DefaultAsBuildIn: {
                return TtyPort.ttyHSL3.getPath();
            }
            case BuildOut: {
                return TtyPort.ttyHSL3.getPath();
            }
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public synchronized void setCapability(ProductManager.DriverSet.UhfDriver.UhfModel model) {
        switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
            case DefaultAsBuildIn: {
                // use the senter_lf_en node when present, else the i2c enable node
                if (PowerPin.enable_lf_v11.isSysfsPresent()) {
                    PowerPin.enable_lf_v11.powerOnDirect();
                } else {
                    PowerPin.enable_lf.powerOnDirect();
                }
                PowerPin.senter_gpio_3p3_en.powerOnDirect();
                break;
            }
            case BuildOut: {
                // BuildOut runs the same sequence as UhfHandle.open and acquires the counted dc_in
                // and vbatt rails. With both readers open, neither rail turns off until both have
                // released it.
                PowerPin.senter_gpio_3p3_en.powerOnDirect();
                PowerPin.senter_dc_in_en.acquire();
                PowerPin.senter_vbatt_en.acquire();
                PowerPin.senter_gpio_22.powerOffDirect();
                break;
            }
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public synchronized void start() {
        // Reverses setCapability for the current mode. The enable node picked by the same
        // existence check is switched off, and in BuildOut the two counted rails are released,
        // which cuts them only if no other holder remains.
        switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
            case DefaultAsBuildIn:
                if (PowerPin.enable_lf_v11.isSysfsPresent()) {
                    PowerPin.enable_lf_v11.powerOffDirect();
                } else {
                    PowerPin.enable_lf.powerOffDirect();
                }
                PowerPin.senter_gpio_3p3_en.powerOffDirect();
                break;
            case BuildOut:
                PowerPin.senter_gpio_3p3_en.powerOffDirect();
                PowerPin.senter_dc_in_en.release();
                PowerPin.senter_vbatt_en.release();
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        // A second claim without an intervening closeDevice fails here; isPowered is checked for
        // the mode currently selected.
        Checks.checkState(!this.isPowered(), "lf want to obtain but had obtained here");
        switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
            case DefaultAsBuildIn:
                return PowerFunction.Lf_Inner.obtain();
            case BuildOut:
                return PowerFunction.LF_Outer.obtain();
            // With no mode matched, nothing is claimed and callers receive null instead of a set.
            default:
                return null;
        }
    }

    @Override
    public synchronized void closeDevice() {
        // The check uses the currently selected mode, so if the mode changed since
        // fetchCapabilities, it runs against the other power function.
        Checks.checkState(isPowered(), "lf want to relinquish but not obtained here");
        switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
            case DefaultAsBuildIn:
                PowerFunction.Lf_Inner.release();
                break;
            case BuildOut:
                PowerFunction.LF_Outer.release();
                break;
        }
        // An unmatched mode releases nothing but still reaches this log line.
        if (LogUtil.isEnabled()) {
            LogUtil.d(LOG_TAG, "lfHandle:relinquish:isObtainedHere==true,relinquish");
        }
    }

    @Override
    public synchronized boolean isPowered() {
        switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
            case DefaultAsBuildIn:
                return PowerFunction.Lf_Inner.isObtained();
            case BuildOut:
                return PowerFunction.LF_Outer.isObtained();
        }
        // Modes other than the two handled ones count as not powered.
        return false;
    }

    @Override
    public ProductManager.DriverSet.UhfDriver.UhfConfig getConfig() {
        return accessor;
    }

    /**
     * getModeSelection and getCapabilitySelection return the two accessor objects below. These
     * hold no state of their own and read or write BuildModeTable.lfBuildModes and
     * BuildModeTable.lfModels.
     */
    ProductManager.DriverSet.UhfDriver.UhfConfig accessor = new ProductManager.DriverSet.UhfDriver.UhfConfig() {
        @Override
        public ProductManager.DriverSet.UhfDriver.UhfConfig.UhfModeSelection getModeSelection() {
            return modeAccessor;
        }

        @Override
        public ProductManager.DriverSet.UhfDriver.UhfConfig.UhfCapabilitySelection getCapabilitySelection() {
            return modelAccessor;
        }
    };
    private final ProductManager.DriverSet
            .UhfDriver
            .UhfConfig
            .UhfModeSelection modeAccessor = new ProductManager.DriverSet
            .UhfDriver
            .UhfConfig
            .UhfModeSelection() {
        @Override
        public ProductManager.DriverSet.UhfDriver.UhfBuildMode getMode() {
            // Reads the shared BuildModeTable.lfBuildModes selection; setMode writes the same
            // table and passes on any IOException from select.
            return BuildModeTable.lfBuildModes.getSelected();
        }

        @Override
        public void setMode(ProductManager.DriverSet.UhfDriver.UhfBuildMode lfBuildMode) throws IOException {
            BuildModeTable.lfBuildModes.select(lfBuildMode);
        }

        @Override
        public boolean isAvailable() {
            return BuildModeTable.lfBuildModes.hasSelection();
        }

        @Override
        public Set<ProductManager.DriverSet.UhfDriver.UhfBuildMode> getModes() {
            return BuildModeTable.lfBuildModes.getOptions();
        }

    };
    ProductManager.DriverSet
            .UhfDriver
            .UhfConfig
            .UhfCapabilitySelection modelAccessor = new ProductManager.DriverSet
            .UhfDriver
            .UhfConfig
            .UhfCapabilitySelection() {
        @Override
        public ProductManager.DriverSet.UhfDriver.UhfModel getCapability() {
            return BuildModeTable.lfModels.getSelected();
        }

        @Override
        public void setCapability(ProductManager.DriverSet.UhfDriver.UhfModel lfBuildMode) throws IOException {
            BuildModeTable.lfModels.select(lfBuildMode);
        }

        @Override
        public boolean isAvailable() {
            return BuildModeTable.lfModels.hasSelection();
        }

        @Override
        public Set<ProductManager.DriverSet.UhfDriver.UhfModel> getCapabilities() {
            return BuildModeTable.lfModels.getOptions();
        }

    };


}

/*
 * Drives the UHF reader on this board. open and close switch its power pins, fetchCapabilities and
 * closeDevice claim and return the Uhf power function, and getConfig exposes mode and model
 * choices kept in BuildModeTable. The dc_in and vbatt rails are counted pins, so their power
 * survives close while another user of the same shared counter still holds them. open must come
 * before close, and fetchCapabilities before closeDevice.
 */
package com.ralvivan.iot.support.handle;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.util.Checks;
import com.ralvivan.iot.support.util.LogUtil;

import java.io.IOException;
import java.util.Set;

final class UhfHandle extends ProductManager.DriverSet.RfidDriver {
    private final static String LOG_TAG = "HandleOfUhf";

    @Override
    public String getPortName() {
        return TtyPort.ttyHSL3.getPath();
    }

    @Override
    public synchronized void open() {
        // The 3.3 V enable pin is switched directly and the two supply rails are acquired through
        // their shared counters. gpio_22 is driven off last, once the power steps are done.
        PowerPin.senter_gpio_3p3_en.powerOnDirect();
        PowerPin.senter_dc_in_en.acquire();
        PowerPin.senter_vbatt_en.acquire();
        PowerPin.senter_gpio_22.powerOffDirect();
    }

    @Override
    public synchronized void close() {
        // Calling close without a prior open reaches release with a local count of 0. Its state
        // check then fails after gpio_3p3_en has already been switched off.
        PowerPin.senter_gpio_3p3_en.powerOffDirect();
        PowerPin.senter_dc_in_en.release();
        PowerPin.senter_vbatt_en.release();
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        // Refuses a second claim while this handle already holds Uhf; the returned set is whatever
        // PowerFunction.Uhf.obtain reports, and it is also logged.
        Checks.checkState(!this.isPowered(), "uhfHandle want to obtain but had obtained here");
        final Set<ProductManager.Capability> obtain = PowerFunction.Uhf.obtain();
        if (LogUtil.isEnabled()) {
            LogUtil.d(LOG_TAG, "uhfHandle:obtainOrCollision:", obtain);
        }
        return obtain;
    }

    @Override
    public synchronized void closeDevice() {
        if (LogUtil.isEnabled()) {
            LogUtil.d(LOG_TAG, "uhfHandle:relinquish");
        }
        // Releasing without a prior successful fetchCapabilities fails here, before
        // PowerFunction.Uhf is touched.
        Checks.checkState(isPowered(), "uhfHandle want to relinquish but not obtained here");
        PowerFunction.Uhf.release();
        if (LogUtil.isEnabled()) {
            LogUtil.d(LOG_TAG, "uhfHandle:relinquish:isObtainedHere==true,relinquish");

        }
    }

    @Override
    public synchronized boolean isPowered() {

        final boolean isObtainedHere = PowerFunction.Uhf.isObtained();
        if (LogUtil.isEnabled()) {
            LogUtil.d(LOG_TAG, "uhfHandle:isObtainedHere==", isObtainedHere);
        }
        return isObtainedHere;
    }

    @Override
    public RfidConfig getConfig() {
        return accessor;
    }

    /**
     * Mode choices read and write BuildModeTable.farIrBuildModes and model choices
     * BuildModeTable.uhfModels. The setters pass on any IOException from select, and isAvailable
     * reports whether a selection exists.
     */
    private final ProductManager.DriverSet.RfidDriver.RfidConfig accessor = new ProductManager.DriverSet.RfidDriver.RfidConfig() {
        @Override
        public ProductManager.DriverSet.RfidDriver.RfidConfig.RfidModeSelection getModeSelection() {
            return modeAccessor;
        }

        @Override
        public ProductManager.DriverSet.RfidDriver.RfidConfig.RfidCapabilitySelection getCapabilitySelection() {
            return modelAccessor;
        }
    };
    private final ProductManager.DriverSet.RfidDriver.RfidConfig.RfidModeSelection modeAccessor = new ProductManager.DriverSet.RfidDriver.RfidConfig.RfidModeSelection() {
        @Override
        public ProductManager.DriverSet.RfidDriver.RfidBuildMode getMode() {
            return BuildModeTable.farIrBuildModes.getSelected();
        }

        @Override
        public void setMode(ProductManager.DriverSet.RfidDriver.RfidBuildMode uhfConfiguration) throws IOException {
            BuildModeTable.farIrBuildModes.select(uhfConfiguration);
        }

        @Override
        public boolean isAvailable() {
            return BuildModeTable.farIrBuildModes.hasSelection();
        }

        @Override
        public Set<ProductManager.DriverSet.RfidDriver.RfidBuildMode> getModes() {
            return BuildModeTable.farIrBuildModes.getOptions();
        }

    };
    private final ProductManager.DriverSet.RfidDriver.RfidConfig.RfidCapabilitySelection modelAccessor = new ProductManager.DriverSet.RfidDriver.RfidConfig.RfidCapabilitySelection() {
        @Override
        public ProductManager.DriverSet.RfidDriver.RfidModel getCapability() {
            return BuildModeTable.uhfModels.getSelected();
        }

        @Override
        public void setCapability(ProductManager.DriverSet.RfidDriver.RfidModel uhfModuleModel) throws IOException {
            BuildModeTable.uhfModels.select(uhfModuleModel);
        }

        @Override
        public boolean isAvailable() {
            return BuildModeTable.uhfModels.hasSelection();
        }

        @Override
        public Set<ProductManager.DriverSet.RfidDriver.RfidModel> getCapabilities() {
            return BuildModeTable.uhfModels.getOptions();
        }

    };
}

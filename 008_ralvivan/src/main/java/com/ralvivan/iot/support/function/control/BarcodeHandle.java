/*
 * Drives the scanner module. init switches its power line on and moves the ttyHSL1 port to the
 * ttysWk0 place; release switches the line off unless FarIr is held elsewhere. The Barcode power
 * statement records whether the scanner is claimed here. The trigger model is kept in
 * BuildModeConfigs.triggerModeConfig and exposed through the capability selection.
 */
package com.ralvivan.iot.support.function.control;

import com.ralvivan.iot.support.control.ProductManager;

import java.io.IOException;
import java.util.Set;

final class BarcodeHandle extends ProductManager.DeviceDriver {


    /**
     * Set by init and cleared by release; isReady reports it without checking the pins.
     */
    private boolean opened = false;

    @Override
    public String getPath() {
        return SerialPortDevice.ttyHSL1.getPath();
    }

    @Override
    public int getId() {
        return 9600;
    }

    @Override
    public void init() {
        XtPin.XT_SCAN_EN.setEnabled(true);
        SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk0);
        opened = true;
    }

    @Override
    synchronized public boolean isReady() {
        return opened;
    }

    @Override
    public void release() {
        // The scan power line is shared with far infrared
        if (!PowerFunction.FarIr.isLockedElsewhere()) {
            XtPin.XT_SCAN_EN.setEnabled(false);
        }
        opened = false;
    }

    /**
     * start drives XT_UART1_START low and reset drives it high; neither touches the power line.
     */
    @Override
    public void start() {
        XtPin.XT_UART1_START.setEnabled(false);
    }

    @Override
    public void reset() {
        XtPin.XT_UART1_START.setEnabled(true);
    }

    /**
     * An empty set means the claim was taken or was already held here; otherwise the set lists the
     * capabilities that block it.
     */
    @Override
    public Set<ProductManager.Capability> fetchCapabilities() {
        return PowerFunction.Barcode.obtain();
    }

    @Override
    public boolean isEnabled() {
        return PowerFunction.Barcode.isLockedHere();
    }

    /**
     * Releases only a claim held here, so calling stop before fetchCapabilities does nothing.
     */
    @Override
    public void stop() {
        if (PowerFunction.Barcode.isLockedHere()) {
            PowerFunction.Barcode.release();
        }
    }

    @Override
    public DriverConfig getConfig() {
        return config;
    }

    ProductManager.DeviceDriver.DriverConfig config = new DriverConfig() {
        @Override
        public ModeSelection getModeSelection() {
            return null;
        }

        @Override
        public CapabilitySelection getCapabilitySelection() {
            return capabilitySelection;
        }
    };

    /**
     * Every call goes to BuildModeConfigs.triggerModeConfig, so the chosen model is shared by
     * every BarcodeHandle.
     */
    DriverConfig.CapabilitySelection capabilitySelection = new DriverConfig.CapabilitySelection() {
        @Override
        public ScannerModel getCapability() {
            return BuildModeConfigs.triggerModeConfig.get();
        }

        @Override
        public void setCapability(ScannerModel barcodeModuleModel) throws IOException {
            BuildModeConfigs.triggerModeConfig.set(barcodeModuleModel);
        }

        @Override
        public boolean isAvailable() {
            return BuildModeConfigs.triggerModeConfig.isFixed();
        }

        @Override
        public void reset() {
            BuildModeConfigs.triggerModeConfig.reset();
        }

        @Override
        public Set<ScannerModel> getCapabilities() {
            return BuildModeConfigs.triggerModeConfig.getOptions();
        }
    };

    private final static String TAG = "HandleOfBarcodeScanner";
}

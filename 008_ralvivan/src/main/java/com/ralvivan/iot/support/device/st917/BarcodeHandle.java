/*
 * Drives the barcode module. init and release switch the scan power pin XT_SCAN_EN and record it
 * in the scanning flag, while start and reset drive XT_UART1_START. fetchCapabilities, isEnabled
 * and stop go through the shared FunctionPowerStatement.Barcode flag, so powering the module is
 * checked against the other modules. Its config offers only a capability selection, which reads
 * and writes the scanner model kept in BuildModes.barcodeModuleMode; its mode selection is null.
 */
package com.ralvivan.iot.support.device.st917;

import com.ralvivan.iot.support.control.ProductManager;

import java.io.IOException;
import java.util.Set;

class BarcodeHandle extends ProductManager.DeviceDriver {
    /**
     * Only init and release set this, and isReady reports it, so it reflects the last of those two
     * calls rather than the pin's actual level.
     */
    private boolean scanning = false;


    @Override
    public String getPath() {
        return TtysWkPort.ttysWK0_BarcodeOnly.getDevicePath();
    }

    @Override
    public int getId() {
        return 9600;
    }

    @Override
    public void init() {
        GpioPin.XT_SCAN_EN.set(true);
        scanning = true;
    }

    @Override
    public synchronized boolean isReady() {
        // to change scanning to false,it must be released first
        return scanning;
    }

    @Override
    public void release() {
        // FarIr shares the scan power source, so keep it on while FarIr is still locked
        if (!FunctionPowerStatement.FarIr.isLocked()) {
            GpioPin.XT_SCAN_EN.set(false);
        }
        // scanning is cleared even when XT_SCAN_EN stays high for FarIr, so isReady can return
        // false while the pin is still on.
        scanning = false;
    }

    @Override
    public void start() {
        // start drives XT_UART1_START low and reset drives it high, so the two are inverses on the
        // same pin.
        GpioPin.XT_UART1_START.set(false);
    }

    @Override
    public void reset() {
        GpioPin.XT_UART1_START.set(true);
    }

    @Override
    public Set<ProductManager.Capability> fetchCapabilities() {
        // The set is empty when the flag was taken or was already held here; otherwise it holds
        // the capabilities that currently block Barcode, as described in
        // FunctionPowerStatement.obtain.
        return FunctionPowerStatement.Barcode.obtain();
    }

    @Override
    public boolean isEnabled() {
        return FunctionPowerStatement.Barcode.isObtained();
    }

    @Override
    public void stop() {
        if (FunctionPowerStatement.Barcode.isObtained()) {
            // The isObtained guard makes stop a no-op when this process never took the Barcode
            // flag.
            FunctionPowerStatement.Barcode.relinquish();
        }
    }

    @Override
    public DriverConfig getConfig() {
        return barcodeModuleAccessor;
    }

    DriverConfig barcodeModuleAccessor = new DriverConfig() {
        @Override
        public CapabilitySelection getCapabilitySelection() {
            return barcodeModule;
        }

        @Override
        public ModeSelection getModeSelection() {
            // Callers get null here and must check for it before use.
            return null;
        }
    };

    DriverConfig.CapabilitySelection barcodeModule = new DriverConfig.CapabilitySelection() {
        @Override
        public ScannerModel getCapability() {
            return BuildModes.barcodeModuleMode.get();
        }

        @Override
        public void setCapability(ScannerModel barcodeModuleModel) throws IOException {
            BuildModes.barcodeModuleMode.set(barcodeModuleModel);
        }

        @Override
        public boolean isAvailable() {
            return BuildModes.barcodeModuleMode.isConfigurable();
        }

        @Override
        public void reset() {
            BuildModes.barcodeModuleMode.reset();
        }

        @Override
        public Set<ScannerModel> getCapabilities() {
            return BuildModes.barcodeModuleMode.getCandidates();
        }

    };

}

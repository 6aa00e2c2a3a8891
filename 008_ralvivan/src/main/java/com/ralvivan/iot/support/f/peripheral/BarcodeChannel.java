/*
 * Drives the barcode scanner, choosing its behaviour on each call from the scanner model read
 * through ProductManager's driver config. For most models, init routes the UART and raises the
 * scan-enable pin, release lowers that pin, and start and reset drive the UART start pin. For
 * HoneywellN6603 and ZebraSE4710, only the shared power statements are used. fetchCapabilities,
 * isEnabled and stop claim, query and give up the FunctionPowerStatement that matches the model.
 * The model itself is stored in BuildModeTables.scanTable through the CapabilitySelection below.
 */
package com.ralvivan.iot.support.f.peripheral;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver;

import java.io.IOException;
import java.util.Set;

/**
 * Scanner driver on Uart.ttyHSL1; the powered barcode variant follows the configured scanner
 * model.
 */
final class BarcodeChannel extends DeviceDriver {
    /**
     * Set by init and cleared by release on the default path; isReady reports it, and with
     * HoneywellN6603 or ZebraSE4710 it never changes because those paths throw first.
     */
    private boolean enabled = false;


    @Override
    public String getPath() {
        return Uart.ttyHSL1.getPath();
    }

    @Override
    public int getId() {
        // Example: NewLandEm3096_115200 gives 115200, while every other model, including the two
        // that init rejects, gives 9600.
        switch (ProductManager.getInstance().getDriver().getConfig().getCapabilitySelection().getCapability()) {
            case NewLandEm3096_115200:
                return 115200;
            default:
                return 9600;
        }
    }

    @Override
    public void init() {

        switch (ProductManager.getInstance().getDriver().getConfig().getCapabilitySelection().getCapability()) {
            case HoneywellN6603:
            case ZebraSE4710:
                // HoneywellN6603 and ZebraSE4710 throw in init, release, start and reset; only
                // fetchCapabilities, isEnabled and stop support them.
                throw new IllegalStateException();
            default:
                // enabled is set only after both the routing and the enable-pin write have
                // returned.
                Uart.ttyHSL1.route(Uart.UartPlace.Top);
                SysfsGpio.xt_scan_en.set(true);
                enabled = true;
        }


    }

    @Override
    public synchronized boolean isReady() {
        return enabled;
    }

    @Override
    public void release() {
        switch (ProductManager.getInstance().getDriver().getConfig().getCapabilitySelection().getCapability()) {
            case HoneywellN6603:
            case ZebraSE4710:
                throw new IllegalStateException();
            default:
                SysfsGpio.xt_scan_en.set(false);
                enabled = false;
        }
    }

    @Override
    public void start() {
        switch (ProductManager.getInstance().getDriver().getConfig().getCapabilitySelection().getCapability()) {
            case HoneywellN6603:
            case ZebraSE4710:
                throw new IllegalStateException();
            default:
                // start drives xt_uart1_start low and reset drives it high; neither touches the
                // enabled flag or the power statement.
                SysfsGpio.xt_uart1_start.set(false);
        }
    }

    @Override
    public void reset() {
        switch (ProductManager.getInstance().getDriver().getConfig().getCapabilitySelection().getCapability()) {
            case HoneywellN6603:
            case ZebraSE4710:
                throw new IllegalStateException();
            default:
                SysfsGpio.xt_uart1_start.set(true);
        }
    }

    @Override
    public Set<Capability> fetchCapabilities() {
        switch (ProductManager.getInstance().getDriver().getConfig().getCapabilitySelection().getCapability()) {
            case HoneywellN6603:
                // Each obtain returns an empty set when this process now holds, or already held,
                // the statement. Otherwise it returns the capability types of the locked
                // statements blocking it, and in that case nothing is claimed.
                return FunctionPowerStatement.BarcodeOfHoneywellN6603.obtain();
            case ZebraSE4710:
                return FunctionPowerStatement.BarcodeOfSe4710.obtain();
            default:
                return FunctionPowerStatement.Barcode.obtain();
        }
    }


    @Override
    public boolean isEnabled() {
        switch (ProductManager.getInstance().getDriver().getConfig().getCapabilitySelection().getCapability()) {
            case HoneywellN6603:
                return FunctionPowerStatement.BarcodeOfHoneywellN6603.isHeld();
            case ZebraSE4710:
                return FunctionPowerStatement.BarcodeOfSe4710.isHeld();
            default:
                return FunctionPowerStatement.Barcode.isHeld();
        }
    }


    @Override
    public void stop() {
        switch (ProductManager.getInstance().getDriver().getConfig().getCapabilitySelection().getCapability()) {
            case HoneywellN6603:
                // Releasing only when held keeps stop harmless when it is called twice or before
                // any successful fetchCapabilities.
                if (FunctionPowerStatement.BarcodeOfHoneywellN6603.isHeld()) {
                    FunctionPowerStatement.BarcodeOfHoneywellN6603.release();
                }
                break;
            case ZebraSE4710:
                if (FunctionPowerStatement.BarcodeOfSe4710.isHeld()) {
                    FunctionPowerStatement.BarcodeOfSe4710.release();
                }
                break;
            default:
                if (FunctionPowerStatement.Barcode.isHeld()) {
                    FunctionPowerStatement.Barcode.release();
                }
        }
    }

    @Override
    public DriverConfig getConfig() {
        return moduleProvider;
    }

    /**
     * getCapabilitySelection always returns the same barcodeModule instance held in the field
     * below.
     */
    DriverConfig moduleProvider = new DriverConfig() {
        @Override
        public CapabilitySelection getCapabilitySelection() {
            return barcodeModule;
        }

        @Override
        public ModeSelection getModeSelection() {
            return null;
        }
    };

    /**
     * Every method delegates to the static BuildModeTables.scanTable, so the chosen model is
     * shared by all BarcodeChannel instances; setCapability passes on the IOException from the
     * table write.
     */
    DriverConfig.CapabilitySelection barcodeModule = new DriverConfig.CapabilitySelection() {

        @Override
        public ScannerModel getCapability() {
            return BuildModeTables.scanTable.get();
        }

        @Override
        public void setCapability(ScannerModel barcodeModuleModel) throws IOException {
            BuildModeTables.scanTable.set(barcodeModuleModel);
        }

        @Override
        public boolean isAvailable() {
            return BuildModeTables.scanTable.isConfigured();
        }

        @Override
        public void reset() {
            BuildModeTables.scanTable.clear();
        }

        @Override
        public Set<ScannerModel> getCapabilities() {
            return BuildModeTables.scanTable.getOptions();
        }
    };
}

/*
 * Drives the UART barcode scanner through power pins and a shared function lock. init and release
 * switch the module's power and set a local powered flag. fetchCapabilities, start, reset and stop
 * work on the lock chosen by the configured model. start, reset and stop require that lock to be
 * held, and fetchCapabilities requires it not to be. The model comes from
 * ModelConfig.barcodeModels, which getConfig exposes for reading and changing.
 */
package com.ralvivan.iot.support.handle2;

import com.ralvivan.iot.common.config.store.OptionStore;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver;
import com.ralvivan.iot.support.util.Checks;
import com.ralvivan.iot.support.util.Logs;

import java.io.IOException;
import java.util.Set;

/**
 * Driver for the UART barcode scanner. The lock it uses and the baud rate it reports depend on the
 * configured scanner model, so changing the model while the lock is held makes isEnabled and
 * stop look at a different lock.
 */
final class BarcodeHandle extends DeviceDriver {
    private static final String TAG = "HandleOfBarcodeScanner";
    OptionStore<ScannerModel> modelSet = ModelConfig.barcodeModels;


    @Override
    public String getPath() {
        return TtyDevice.ttyHSL3.getPath();
    }

    @Override
    public int getId() {
        // Reads the model through ProductManager's driver rather than through modelSet. Only
        // HoneywellN3680 gives 115200, and every other model gives 9600.
        switch (ProductManager.getInstance().getDriver().getConfig().getCapabilitySelection().getCapability()) {
            case HoneywellN3680:
                return 115200;
            default:
                return 9600;
        }
    }



    /**
     * Tracks only init and release and says nothing about the function lock, so isReady and
     * isEnabled can disagree.
     */
    private boolean powered = false;

    @Override
    synchronized
    public void init() {
        PowerPin.uartscanner_trig.powerOn();
        PowerPin.uartscanner_on.powerOn();
        powered = true;
    }

    @Override
    synchronized
    public boolean isReady() {
        return powered;
    }


    @Override
    synchronized
    public void release() {
        powered = false;
        // Only the power pin is switched off here; the trigger pin keeps whatever state start or
        // reset left it in.
        PowerPin.uartscanner_on.powerOff();

        if (Logs.isEnabled()) {
            Logs.trace(TAG, "barcode power off");
        }
    }

    @Override
    synchronized
    public void start() {
        // The trigger works inverted: start drives the pin on, and reset below drives it off.
        Checks.check(isEnabled(), "barcode want to trigOff but not obtained here");
        PowerPin.uartscanner_trig.powerOn();
    }

    @Override
    synchronized
    public void reset() {
        Checks.check(isEnabled(), "barcode want to trigOn but not obtained here");
        PowerPin.uartscanner_trig.powerOff();
    }

    @Override
    synchronized
    public Set<Capability> fetchCapabilities() {
        // An empty result means the lock is now held. A non-empty result lists the capabilities
        // whose locks blocked it, and nothing is acquired: for example {Barcode} when the other
        // barcode lock is taken, because the table never pairs the two. The N6603 uses its own
        // lock, which has its own row in the conflict table.
        Checks.check(!isEnabled(), "barcode want to obtain but had obtained here");
        switch (ProductManager.getInstance().getDriver().getConfig().getCapabilitySelection().getCapability()) {
            case HoneywellN6603:
                return FunctionLock.BarcodeOf6603.obtain();
            default:
                return FunctionLock.Barcode.obtain();
        }

    }


    @Override
    synchronized
    public boolean isEnabled() {
        switch (ProductManager.getInstance().getDriver().getConfig().getCapabilitySelection().getCapability()) {
            case HoneywellN6603:
                return FunctionLock.BarcodeOf6603.isObtained();
            default:
                return FunctionLock.Barcode.isObtained();
        }
    }

    @Override
    synchronized
    public void stop() {
        Checks.check(isEnabled(), "barcode want to relinquish but not obtained here");
        switch (ProductManager.getInstance().getDriver().getConfig().getCapabilitySelection().getCapability()) {
            case HoneywellN6603:
                FunctionLock.BarcodeOf6603.relinquish();
                break;
            default:
                FunctionLock.Barcode.relinquish();
        }
    }


    @Override
    public DriverConfig getConfig() {
        return barcodeAccess;
    }

    /**
     * getModeSelection returns null, so callers asking the scanner for a mode selection get no
     * object to call.
     */
    DriverConfig barcodeAccess = new DriverConfig() {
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
     * Every method forwards to modelSet, which is the shared ModelConfig.barcodeModels store.
     * setCapability passes on any IOException the store throws.
     */
    DriverConfig.CapabilitySelection barcodeModule = new DriverConfig.CapabilitySelection() {
        @Override
        public ScannerModel getCapability() {
            return modelSet.get();
        }

        @Override
        public void setCapability(ScannerModel barcodeModuleModel) throws IOException {
            modelSet.set(barcodeModuleModel);
        }

        @Override
        public boolean isAvailable() {
            return modelSet.isSelected();
        }

        @Override
        public void reset() {
            modelSet.reset();
        }

        @Override
        public Set<ScannerModel> getCapabilities() {
            return modelSet.getOptions();
        }

    };


}

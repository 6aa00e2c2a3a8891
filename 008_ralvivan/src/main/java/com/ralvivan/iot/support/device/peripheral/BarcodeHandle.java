/*
 * Drives a barcode scanner module by switching four power pins directly and by claiming or giving
 * up a function flag through FunctionStatement. It uses BarcodeOf2100 when the selected scanner
 * model is ZebraSE2100 and Barcode for any other model. The model comes from the shared
 * barcodeModels selection, reached through getConfig(). fetchCapabilities() requires the flag not
 * to be obtained, and stop() requires it to be obtained; start() and reset() only check that it is
 * obtained. init() and release() handle pin power and the powered flag that isReady() reports.
 */
package com.ralvivan.iot.support.device.peripheral;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager;

import java.io.IOException;
import java.util.Set;

/**
 * Barcode scanner driver. Power pins are switched directly, and capability ownership goes through
 * FunctionStatement.
 */
final class BarcodeHandle extends ProductManager.DeviceDriver {
    private static final String TAG = "HandleOfBarcodeScanner";
    /**
     * Same Selection object as ModuleOptions.barcodeModels, so a model set through moduleHandle is
     * the value every other reader of that static sees.
     */
    com.ralvivan.iot.common.settings.selection.Selection<ProductManager.DeviceDriver.ScannerModel> barcodeModels = ModuleOptions.barcodeModels;
    private boolean powered = false;

    @Override
    public String getPath() {
        return SerialPortPath.ttyMSM2_Jecket.getPath();
    }

    @Override
    public int getId() {
        return 9600;
    }

    @Override
    public synchronized void init() {
        // gpio_bb2 is switched off before the other three pins are switched on. The 200 ms sleep
        // gives the module time before isReady() reports true.
        CountedPin.gpio_bb2.powerOffDirect();
        CountedPin.gpio_bb3.powerOnDirect();
        CountedPin.bb_ctrl_on.powerOnDirect();
        CountedPin.switch_vbat.powerOnDirect();
        powered = true;
        SystemClock.sleep(200);
    }

    @Override
    public synchronized boolean isReady() {
        return powered;
    }

    @Override
    public synchronized void release() {
        //如果先前有对模块支电/断点且未明确动作 那么就不谢电了
        Set<FunctionStatement> list = FunctionStatement.findConflicts(getConfig().getCapabilitySelection().getCapability()
                == ScannerModel.ZebraSE2100 ? FunctionStatement.BarcodeOf2100 : FunctionStatement.Barcode);
        if (com.ralvivan.iot.support.shell.LogUtil.isEnabled()) {
            com.ralvivan.iot.support.shell.LogUtil.verbose(TAG, "冲突的功能模块个数-->" + list.size());
        }
        // powered is cleared even when the pins stay on below, so isReady() returns false after
        // any release().
        powered = false;
        if (com.ralvivan.iot.support.shell.LogUtil.isEnabled()) {
            com.ralvivan.iot.support.shell.LogUtil.verbose(TAG, "barcode power off");
        }
        // Switched off in the reverse order of init(); switch_vbat goes first.
        if (list == null || list.size() <= 0) {
            CountedPin.switch_vbat.powerOffDirect();
            CountedPin.bb_ctrl_on.powerOffDirect();
            CountedPin.gpio_bb2.powerOffDirect();
            CountedPin.gpio_bb3.powerOffDirect();
        }
    }

    @Override
    public synchronized void start() {
        // This only asserts that the flag is obtained; no pin or scanner action follows.
        com.ralvivan.iot.support.shell.Checks.checkState(isEnabled(), "barcode want to trigOff but not obtained here");
    }

    @Override
    public synchronized void reset() {
        com.ralvivan.iot.support.shell.Checks.checkState(isEnabled(), "barcode want to trigOn but not obtained here");
    }

    @Override
    public synchronized Set<ProductManager.Capability> fetchCapabilities() {
        // The result comes straight from obtain(). An empty set means the flag is now held. A
        // non-empty set lists the capabilities of the blocking functions, and in that case nothing
        // was acquired.
        com.ralvivan.iot.support.shell.Checks.checkState(!isEnabled(), "barcode want to obtain but had obtained here");
        switch (ProductManager.getInstance().getDriver().getConfig().getCapabilitySelection().getCapability()) {
            case ZebraSE2100:
                return FunctionStatement.BarcodeOf2100.obtain();
            default:
                return FunctionStatement.Barcode.obtain();
        }
    }

    @Override
    public synchronized boolean isEnabled() {
        // The model is read through ProductManager's current driver config rather than this
        // instance's getConfig(), which release() uses.
        switch (ProductManager.getInstance().getDriver().getConfig().getCapabilitySelection().getCapability()) {
            case ZebraSE2100:
                return FunctionStatement.BarcodeOf2100.isObtained();
            default:
                return FunctionStatement.Barcode.isObtained();
        }
    }

    @Override
    public synchronized void stop() {
        // Relinquish runs only after the state check passes, so a second stop() fails the check
        // instead of doing nothing.
        com.ralvivan.iot.support.shell.Checks.checkState(isEnabled(), "barcode want to relinquish but not obtained here");
        switch (ProductManager.getInstance().getDriver().getConfig().getCapabilitySelection().getCapability()) {
            case ZebraSE2100:
                FunctionStatement.BarcodeOf2100.relinquish();
                return;
            default:
                FunctionStatement.Barcode.relinquish();
                return;
        }
    }

    @Override
    public ProductManager.DeviceDriver.DriverConfig getConfig() {
        return triggerHandle;
    }

    /**
     * getCapabilitySelection() reads moduleHandle when it is called, not while this object is
     * built, so moduleHandle being declared later matters only during construction.
     * getModeSelection() returns null, so callers get no mode selection from this driver.
     */
    ProductManager.DeviceDriver.DriverConfig triggerHandle = new ProductManager.DeviceDriver.DriverConfig() {
        @Override
        public CapabilitySelection getCapabilitySelection() {
            return moduleHandle;
        }

        @Override
        public ModeSelection getModeSelection() {
            return null;
        }
    };

    /**
     * Every method delegates to barcodeModels; setCapability declares the IOException that the
     * selection's set() may throw.
     */
    ProductManager.DeviceDriver.DriverConfig.CapabilitySelection moduleHandle = new ProductManager.DeviceDriver.DriverConfig.CapabilitySelection() {
        @Override
        public ScannerModel getCapability() {
            return barcodeModels.get();
        }

        @Override
        public void setCapability(ScannerModel barcodeModuleModel) throws IOException {
            barcodeModels.set(barcodeModuleModel);
        }

        @Override
        public boolean isAvailable() {
            return barcodeModels.isSet();
        }

        @Override
        public void reset() {
            barcodeModels.reset();
        }

        @Override
        public Set<ScannerModel> getCapabilities() {
            return barcodeModels.getOptions();
        }
    };

}

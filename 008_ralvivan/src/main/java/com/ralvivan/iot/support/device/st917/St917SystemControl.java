/*
 * Supplies the device's pin control entry point: one barcode driver, a driver set whose six
 * getters each return a handle created once with this object, and the capability set for a given
 * binding. getCapabilities turns the FunctionPowerStatement entries that conflictsOf reports into
 * their power types. isKitKat lets package classes such as GpioPin branch on the Android version.
 */
package com.ralvivan.iot.support.device.st917;

import android.os.Build;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.PinControl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class St917SystemControl extends PinControl {
    @Override
    public ProductManager.DeviceDriver getDriver() {
        return primaryHandle;
    }
    private ProductManager.DeviceDriver primaryHandle = new BarcodeHandle();

    @Override
    public ProductManager.DriverSet getDriverSet() {
        return handleRegistry;
    }

    /**
     * Each getter returns the field of its declared type, so all callers share the same handle
     * instances for the life of this object.
     */
    private final ProductManager.DriverSet handleRegistry = new ProductManager.DriverSet() {
        @Override
        public RfidDriver getRfidDriver() {
            return uhfHandle;
        }

        @Override
        public UhfDriver getUhfDriver() {
            return lfHandle;
        }

        @Override
        public SerialDriver getConfig() {
            return farIrHandle;
        }

        @Override
        public ExpanderDriver getExpanderDriver() {
            return fingerPrintHandle;
        }

        @Override
        public LaserRangingDriver getLaserRangingDriver() {
            return hfHandle;
        }

        @Override
        public LaserMeterDriver getLaserMeterDriver() {
            return idCardHandle;
        }
    };


    /**
     * Collects the powerType of every statement conflictsOf returns into a new set and wraps it
     * read-only; duplicate power types collapse to one entry, and no statements give an empty set.
     */
    @Override
    public Set<ProductManager.Capability> getCapabilities(ProductManager.Capability capabilityBinding) {

        final HashSet<ProductManager.Capability> ret = new HashSet<>();
        final Set<FunctionPowerStatement> fss = FunctionPowerStatement.conflictsOf(capabilityBinding);
        for (final FunctionPowerStatement f : fss) {
            ret.add(f.powerType);
        }
        return Collections.unmodifiableSet(ret);
    }

    /**
     * True only when the SDK level equals KITKAT; LOLLIPOP_MR1 and every other level fall through
     * to false.
     */
    static boolean isKitKat() {
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.KITKAT:
                return true;
            case Build.VERSION_CODES.LOLLIPOP_MR1:
                return false;
        }
        return false;
    }

    private static final String TAG = "SystemCtlSt917Os44OrOs51WithSerialportExpander";

    private final ProductManager.DriverSet.RfidDriver uhfHandle = new UhfHandle();
    private final ProductManager.DriverSet.UhfDriver lfHandle = new LfHandle();
    private final ProductManager.DriverSet.SerialDriver farIrHandle = new FarIrHandle();
    private final ProductManager.DriverSet.ExpanderDriver fingerPrintHandle = new FingerPrintHandle();
    private final ProductManager.DriverSet.LaserRangingDriver hfHandle = new HfHandle();
    private final ProductManager.DriverSet.LaserMeterDriver idCardHandle = new IdcardHandle();
}

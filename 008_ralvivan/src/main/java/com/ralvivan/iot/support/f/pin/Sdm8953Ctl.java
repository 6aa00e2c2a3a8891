/*
 * Board-level PinControl that exposes four handles created once per instance: one as the device
 * driver and three through an anonymous driver set. getCapabilities maps a requested capability to
 * the capabilities of the power functions that PowerFunction reports as conflicting with it.
 */
package com.ralvivan.iot.support.f.pin;

import com.ralvivan.iot.support.control.PinControl;
import com.ralvivan.iot.support.control.ProductManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Sdm8953Ctl extends PinControl {

    private static final String PLATFORM_TAG = "SystemCtlSdm8953QingdaoS917V9";
    private final BarcodeHandle     gpioHandle        = new BarcodeHandle();
    private final FingerPrintHandle sysfsHandle       = new FingerPrintHandle();
    private final UhfHandle         uartHandle        = new UhfHandle();
    private final LfHandle          counterHandle     = new LfHandle();



    @Override
    public ProductManager.DeviceDriver getDriver() {
        return gpioHandle;
    }

    @Override
    public ProductManager.DriverSet getDriverSet() {
        return powerModelHandle;
    }

    @Override
    public Set<ProductManager.Capability> getCapabilities(ProductManager.Capability powerType) {
        HashSet<ProductManager.Capability> ret = new HashSet<ProductManager.Capability>();
        // Each conflicting function adds its power type, and the HashSet folds duplicates. An
        // empty conflict set gives an empty result.
        final Set<PowerFunction> fss = PowerFunction.conflictsOf(powerType);
        for (PowerFunction f : fss) {
            ret.add(f.getPowerType());
        }
        // The set is wrapped read-only, so callers cannot change it through the returned view.
        return Collections.unmodifiableSet(ret);
    }

    //#########################################Inner handler structure  &&   sub functions here###################################
    private final ProductManager.DriverSet powerModelHandle = new ProductManager.DriverSet() {
        @Override
        public UhfDriver getUhfDriver() {
            // Each getter returns the same field instance on every call, read from the outer
            // object when it is called.
            return Sdm8953Ctl.this.counterHandle;
        }

        @Override
        public RfidDriver getRfidDriver() {
            return Sdm8953Ctl.this.uartHandle;
        }

        @Override
        public ExpanderDriver getExpanderDriver() {
            return Sdm8953Ctl.this.sysfsHandle;
        }

    };


}

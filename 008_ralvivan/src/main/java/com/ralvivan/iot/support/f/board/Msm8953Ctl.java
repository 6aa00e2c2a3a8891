/*
 * Board-level PinControl that hands out one barcode driver and one driver set grouping the LDO
 * expander and UHF handles. All three handles are created once per instance and the same objects
 * come back on every call, so callers share their state.
 */
package com.ralvivan.iot.support.f.board;

import com.ralvivan.iot.support.control.PinControl;
import com.ralvivan.iot.support.control.ProductManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Msm8953Ctl extends PinControl {

    private static final String MSM_TAG = "SystemCtlMsm8953QingdaoS917V9GMS";
    private final BarcodeScanHandle barcodeHandle = new BarcodeScanHandle();
    private final LdoPowerHandle ldoHandle = new LdoPowerHandle();
    private final UhfHandle uhfHandle = new UhfHandle();

    @Override
    public ProductManager.DeviceDriver getDriver() {
        return barcodeHandle;
    }

    @Override
    public ProductManager.DriverSet getDriverSet() {
        return powerModelHandle;
    }

    @Override
    public Set<ProductManager.Capability> getCapabilities(
            ProductManager.Capability powerType) {
        // The argument is not consulted: every call returns a new empty set wrapped read-only.
        HashSet<ProductManager.Capability> ret = new HashSet<ProductManager.Capability>();
        return Collections.unmodifiableSet(ret);
    }

    // ##################################################################################
    private final ProductManager.DriverSet powerModelHandle = new ProductManager.DriverSet() {

        @Override
        public ExpanderDriver getExpanderDriver() {
            // The outer field is read when this is called, so the anonymous set always yields the
            // same LdoPowerHandle instance.
            return Msm8953Ctl.this.ldoHandle;
        }

        @Override
        public UhfDriver getUhfDriver() {
            return Msm8953Ctl.this.uhfHandle;
        }
    };

}

/*
 * Supplies the SDM450 PinControl. It creates one instance of each handle class and hands them out
 * through getDriver and an anonymous DriverSet, so repeated calls return the same objects.
 * getCapabilities maps a requested capability to the capabilities whose FunctionLock collides with
 * it.
 */
package com.ralvivan.iot.support.handle2;

import com.ralvivan.iot.support.control.PinControl;
import com.ralvivan.iot.support.control.ProductManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Sdm450SystemCtl extends PinControl {

    private static final String TAG = "SystemCtlSdm450HisenseSt908V20";
    private final BarcodeHandle configHandle = new BarcodeHandle();

    private final UhfHandle uhfHandle = new UhfHandle();
    private final LfHandle powerHandle = new LfHandle();
    private final SecurityUnitHandle securityHandle = new SecurityUnitHandle();
    private final IdcardHandle scannerHandle = new IdcardHandle();
    private final InfraredHandle encryptHandle = new InfraredHandle();

    @Override
    public ProductManager.DeviceDriver getDriver() {
        return configHandle;
    }

    @Override
    public ProductManager.DriverSet getDriverSet() {
        return handles;
    }

    /**
     * Each getter returns a handle field created with this object; for example, getRfidDriver
     * returns the UhfHandle that drives the ttyHSL1 reader pins.
     */
    private final ProductManager.DriverSet handles = new ProductManager.DriverSet() {
        @Override
        public ProductManager.DriverSet.RfidDriver getRfidDriver() {
            return uhfHandle;
        }

        @Override
        public ProductManager.DriverSet.UhfDriver getUhfDriver() {
            return powerHandle;
        }

        @Override
        public ProductManager.DriverSet.SamCardDriver getSamCardDriver() {
            return securityHandle;
        }

        @Override
        public ProductManager.DriverSet.LaserMeterDriver getLaserMeterDriver() {
            return scannerHandle;
        }

        @Override
        public ProductManager.DriverSet.ThermometerDriver getThermometerDriver() {
            return encryptHandle;
        }
    };

    /**
     * Builds a fresh set by converting each colliding FunctionLock back to its power type, and
     * returns it read-only so callers cannot alter it. An empty collision set yields an empty
     * result.
     */
    @Override
    public Set<ProductManager.Capability> getCapabilities(ProductManager.Capability powerType) {
        HashSet<ProductManager.Capability> ret = new HashSet<>();
        Set<FunctionLock> fss = FunctionLock.obtainCollisions(powerType);
        for (FunctionLock f : fss) ret.add(f.getPowerType());
        return Collections.unmodifiableSet(ret);
    }

}

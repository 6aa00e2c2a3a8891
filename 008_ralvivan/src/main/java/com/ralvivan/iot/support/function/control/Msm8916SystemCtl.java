/*
 * Wires the board's device handles into ProductManager: getDriver returns a BarcodeHandle,
 * getDriverSet returns an anonymous DriverSet whose getters hand out one fixed handle per slot,
 * and getCapabilities asks PowerFunction which capabilities collide with a given one. The handles
 * are created along with this object, so each accessor returns the same instance on every call.
 */
package com.ralvivan.iot.support.function.control;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.PinControl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Msm8916SystemCtl extends PinControl {

    private static final String TAG = "SystemCtlMsm8916TsingtaoSt917WithoutSerialportExpander";

    private final BarcodeHandle powerSystem = new BarcodeHandle();


    @Override
    public ProductManager.DeviceDriver getDriver() {

        return powerSystem;
    }

    @Override
    public ProductManager.DriverSet getDriverSet() {
        return systemHandles;
    }

    private final UhfHandle uhfHandle = new UhfHandle();
    private final LfHandle lfHandle = new LfHandle();
    private final FarIrHandle cardHandle = new FarIrHandle();
    private final FingerPrintHandle fingerPrintHandle = new FingerPrintHandle();
    private final ProductManager.DriverSet.LaserRangingDriver hfbHandle = new HfbHandle();
    private final ProductManager.DriverSet.LaserMeterDriver idcardHandle = new IdcardHandle();

    /**
     * Slot names and handle names differ: the RFID slot holds UhfHandle, the UHF slot holds
     * LfHandle, the laser-ranging slot HfbHandle and the laser-meter slot IdcardHandle.
     */
    private final ProductManager.DriverSet systemHandles = new ProductManager.DriverSet() {
        @Override
        public ProductManager.DriverSet.RfidDriver getRfidDriver() {
            return uhfHandle;
        }

        @Override
        public ProductManager.DriverSet.UhfDriver getUhfDriver() {
            return lfHandle;
        }

        @Override
        public ProductManager.DriverSet.SerialDriver getConfig() {
            return cardHandle;
        }

        @Override
        public ProductManager.DriverSet.ExpanderDriver getExpanderDriver() {
            return fingerPrintHandle;
        }

        @Override
        public ProductManager.DriverSet.LaserRangingDriver getLaserRangingDriver() {
            return hfbHandle;
        }

        @Override
        public ProductManager.DriverSet.LaserMeterDriver getLaserMeterDriver() {
            return idcardHandle;
        }
    };

    @Override
    public Set<ProductManager.Capability> getCapabilities(ProductManager.Capability powerType) {
        // Maps each conflicting PowerFunction to its power type; duplicates collapse in the
        // HashSet and the returned set is read-only.
        HashSet<ProductManager.Capability> ret = new HashSet<>();
        Set<PowerFunction> fss = null;
        fss = PowerFunction.findConflictsByType(powerType);
        for (PowerFunction f : fss) {
            ret.add(f.getPowerType());
        }
        return Collections.unmodifiableSet(ret);

    }


}

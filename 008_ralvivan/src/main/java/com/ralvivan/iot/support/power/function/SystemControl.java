/*
 * Builds one instance of each device handle and hands them out through the PinControl hooks.
 * getDriver() returns the barcode handle, and getDriverSet() returns a fixed set that maps each
 * driver slot to its handle. Handles are separate per SystemControl, but they still share power
 * through the FunctionPowerState states and the PowerPin counters. getCapabilities() answers which
 * power types clash with a given function.
 */
package com.ralvivan.iot.support.power.function;

import com.ralvivan.iot.support.control.PinControl;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SystemControl extends PinControl {

    private final static String LOG_TAG = "SystemCtlMsm8953St927";
    private final BarcodeHandle commonControl;
    private final UhfHandle uhfHandle;
    private final LfHandle lfHandle;
    private final FarIrHandle farIrHandle;
    private final FingerPrintHandle fingerPrintHandle;
    private final InfraredThermometerHandle infraredThermometerHandle;
    private final SamCardHandle samCardHandle;
    private final IdCardHandle idCardHandle;

    public SystemControl() {
        this.commonControl = new BarcodeHandle();
        this.uhfHandle = new UhfHandle();
        this.lfHandle = new LfHandle();
        this.farIrHandle = new FarIrHandle();
        this.fingerPrintHandle = new FingerPrintHandle();
        this.infraredThermometerHandle = new InfraredThermometerHandle();
        this.samCardHandle = new SamCardHandle();
        this.idCardHandle = new IdCardHandle();
    }

    @Override
    public ProductManager.DeviceDriver getDriver() {
        return commonControl;
    }

    @Override
    public ProductManager.DriverSet getDriverSet() {
        return handleSet;
    }

    /**
     * The anonymous set reads the handle fields when it is called. Building it in a field
     * initializer, before the constructor assigns them, is therefore fine.
     */
    private final ProductManager.DriverSet handleSet = new ProductManager.DriverSet() {
        @Override
        public RfidDriver getRfidDriver() {
            return uhfHandle;
        }

        // The UhfDriver slot gets the LfHandle instance, while getRfidDriver() above gives the
        // UhfHandle.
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
        public ThermometerDriver getThermometerDriver() {
            return infraredThermometerHandle;
        }

        @Override
        public DriverSet.HfBDriver getHfBDriver() {
            return samCardHandle;
        }

        @Override
        public DriverSet.LaserMeterDriver getLaserMeterDriver() {
            return idCardHandle;
        }
    };

    @Override
    public Set<Capability> getCapabilities(Capability nameOfFunction) {
        // Each clashing FunctionPowerState contributes its power type. Duplicates collapse in the
        // HashSet, an empty conflict set gives an empty result, and the wrapper stops callers from
        // changing the set.
        HashSet<Capability> ret = new HashSet<Capability>();
        Set<FunctionPowerState> fss = FunctionPowerState.conflictsOf(nameOfFunction);
        for (FunctionPowerState fs : fss) {
            ret.add(fs.getPowerType());
        }
        return Collections.unmodifiableSet(ret);
    }

}

/*
 * Serves as the SDM450 product's pin-control entry point. It reports which capabilities conflict
 * with a requested one and hands out a fixed set of driver handles. Each handle is created once
 * with the controller, and both getDriver and the DriverSet getters return those same instances on
 * every call.
 */
package com.ralvivan.iot.support.function.power;

import com.ralvivan.iot.support.control.PinControl;
import com.ralvivan.iot.support.control.ProductManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Sdm450SystemCtl extends PinControl {
    private final static String logTag = "SystemCtlSdm450QingdaoS917V6Update";

    @Override
    public Set<ProductManager.Capability> getCapabilities(ProductManager.Capability key) {
        // Collects the power type of every FunctionPowerLock that conflicts with key; when there
        // are no conflicts the result is an empty, read-only set.
        HashSet<ProductManager.Capability> ret = new HashSet<>();
        Set<FunctionPowerLock> fss = FunctionPowerLock.conflictsOfFunction(key);
        for (FunctionPowerLock fs : fss) {
            ret.add(fs.getPowerType());
        }
        return Collections.unmodifiableSet(ret);
    }

    private final BarcodeScannerHandle systemInfo = new BarcodeScannerHandle();
    private final UhfHandle uhfHandle = new UhfHandle();
    private final LfHandle scanHandle = new LfHandle();
    private final FarIrHandle auxHandle = new FarIrHandle();
    private final FingerPrintHandle powerHandle = new FingerPrintHandle();
    private final InfraredThermometerHandle ioHandle = new InfraredThermometerHandle();
    private final SamCardHandle keyHandle = new SamCardHandle();

    @Override
    public ProductManager.DeviceDriver getDriver() {
        return systemInfo;
    }

    @Override
    public ProductManager.DriverSet getDriverSet() {
        return handles;
    }

    /**
     * Each getter returns one of the handle fields above instead of building a new one, so all
     * callers share driver state such as UhfHandle's recorded open mode.
     */
    private final ProductManager.DriverSet handles = new ProductManager.DriverSet() {
        @Override
        public RfidDriver getRfidDriver() {
            return uhfHandle;
        }

        @Override
        public UhfDriver getUhfDriver() {
            return scanHandle;
        }

        @Override
        public SerialDriver getConfig() {
            return auxHandle;
        }

        @Override
        public ThermometerDriver getThermometerDriver() {
            return ioHandle;
        }

        @Override
        public ExpanderDriver getExpanderDriver() {
            return powerHandle;
        }

        @Override
        public HfBDriver getHfBDriver() {
            return keyHandle;
        }
    };
}

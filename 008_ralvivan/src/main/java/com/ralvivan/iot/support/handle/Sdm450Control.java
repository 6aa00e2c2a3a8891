/*
 * Builds the board's driver set from one instance of each handle and answers which capabilities
 * conflict with a given one. The DriverSet from getDriverSet hands out the same handle objects on
 * every call, so their synchronized state is shared by all callers.
 */
package com.ralvivan.iot.support.handle;

import com.ralvivan.iot.support.control.PinControl;
import com.ralvivan.iot.support.control.ProductManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Sdm450Control extends PinControl {
    private static final String LOG_TAG = "SystemCtlSdm450SenterS917V3";
    private final BarcodeHandle modeProvider = new BarcodeHandle();
    private final UhfHandle uhfHandle = new UhfHandle();
    private final LfHandle lfHandle = new LfHandle();
    private final FarIrHandle relayHandle = new FarIrHandle();
    private final FingerPrintHandle scanHandle = new FingerPrintHandle();
    private final IdcardHandle dataHandle = new IdcardHandle();

    @Override
    public ProductManager.DeviceDriver getDriver() {
        return modeProvider;
    }


    @Override
    public ProductManager.DriverSet getDriverSet() {
        return handleSet;
    }


    private final ProductManager.DriverSet handleSet = new ProductManager.DriverSet() {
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
            return relayHandle;
        }

        @Override
        public ExpanderDriver getExpanderDriver() {
            return scanHandle;
        }

        @Override
        public LaserMeterDriver getLaserMeterDriver() {
            return dataHandle;
        }
    };

    @Override
    public Set<ProductManager.Capability> getCapabilities(ProductManager.Capability powerType) {
        HashSet<ProductManager.Capability> collection = new HashSet<>();
        // Each PowerFunction that conflicts with the requested type adds its own capability type.
        // The HashSet collapses duplicates, the result is wrapped read-only, and an empty set
        // comes back when nothing conflicts.
        Set<PowerFunction> functions = PowerFunction.conflictsOfPowerType(powerType);
        for (PowerFunction mode : functions) {
            collection.add(mode.getPowerType());
        }
        return Collections.unmodifiableSet(collection);
    }

}

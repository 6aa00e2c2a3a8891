/*
 * Supplies the driver objects for one controller variant. getDriver hands out the barcode handle,
 * and getDriverSet returns an anonymous set whose getters return the other five handle fields,
 * each created once per controller. getCapabilities turns a requested capability into the
 * capabilities it currently conflicts with, using PowerFunction's conflict check.
 */
package com.ralvivan.iot.support.control.device;

import com.ralvivan.iot.support.control.PinControl;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver;
import com.ralvivan.iot.support.control.ProductManager.DriverSet;
import com.ralvivan.iot.support.handle.PowerFunction;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PowerController extends PinControl {
    private static final String ctlName = "SystemCtlSm6125SenterS917V12";
    final private BarcodeScannerHandle barcode = new BarcodeScannerHandle();
    final private UhfHandle uhf = new UhfHandle();
    final private LfHandle lf = new LfHandle();
    final private FarIrHandle farIr = new FarIrHandle();
    final private FingerPrintHandle  fingerPrint= new FingerPrintHandle ();
    final private IdcardHandle  idcard= new IdcardHandle ();
    @Override
    public DeviceDriver getDriver() {
        return barcode;
    }

    @Override
    public DriverSet getDriverSet() {
        return handles;
    }

    /**
     * Each getter returns a field created with the controller, so repeated calls give the same
     * handle instance rather than a new one.
     */
    final private DriverSet handles = new DriverSet() {
        @Override
        public RfidDriver getRfidDriver() {
            return uhf;
        }

        @Override
        public UhfDriver getUhfDriver() {
            return lf;
        }

        @Override
        public SerialDriver getConfig() {
            return farIr;
        }

        @Override
        public ExpanderDriver getExpanderDriver() {
            return fingerPrint;
        }

        @Override
        public LaserMeterDriver getLaserMeterDriver() {
            return idcard;
        }
    };

    @Override
    public Set<Capability> getCapabilities(Capability powerType) {
        // An empty result means nothing blocks the request. conflictsOfPowerType returns empty
        // both when the function is already held by this process and when no locked function
        // clashes with it.
        Set<Capability> result=new HashSet<>();
        Set<PowerFunction> conflicts=PowerFunction.conflictsOfPowerType(powerType);
        // Several PowerFunctions share one Capability (Barcode and Barcode_N6603 both give
        // Capability.Barcode), so the set collapses them into one entry.
        for (PowerFunction ownership : conflicts) {
            result.add(ownership.getPowerType());
        }

        return Collections.unmodifiableSet(result);
    }
}

/*
 * Gives the platform's product manager its device drivers. The barcode handle is returned as the
 * main driver, and the other seven handles come through one DriverSet object. Each getter returns
 * the same instance that was created with this object. getCapabilities turns the statements that
 * FunctionPowerStatement.forFunction yields for a capability into a read-only set of their power
 * types.
 */
package com.ralvivan.iot.support.f.peripheral;

import com.ralvivan.iot.support.control.PinControl;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PlatformPowerControl extends PinControl {
    private static final String TAG = "SystemCtlMsm8916St908";
    private final BarcodeChannel barcodeHandle = new BarcodeChannel();
    private final UhfHandle uhfHandle = new UhfHandle();
    private final LfHandle lfHandle = new LfHandle();
    private final FarIrHandle serialHandle = new FarIrHandle();
    private final FingerPrintHandle gpioHandle = new FingerPrintHandle();
    private final Rs485Handle rs485Handle = new Rs485Handle();
    private final InfraredThermometerHandle thermometerHandle = new InfraredThermometerHandle();
    private final PrinterHandle printerHandle = new PrinterHandle();


    @Override
    public DeviceDriver getDriver() {
        return barcodeHandle;
    }

    @Override
    public ProductManager.DriverSet getDriverSet() {
        return handleAccess;
    }

    /**
     * Each getter returns a field fixed at construction, so repeated calls hand out the same
     * handle. As written, getRfidDriver answers with uhfHandle and getUhfDriver answers with
     * lfHandle.
     */
    private final ProductManager.DriverSet handleAccess = new ProductManager.DriverSet() {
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
            return serialHandle;
        }

        @Override
        public ExpanderDriver getExpanderDriver() {
            return gpioHandle;
        }

        @Override
        public Rs485Driver getRs485Driver() {
            return rs485Handle;
        }

        @Override
        public ThermometerDriver getThermometerDriver() {
            return thermometerHandle;
        }

        @Override
        public PrinterDriver getPrinterDriver() {
            return printerHandle;
        }
    };


    @Override
    public Set<Capability> getCapabilities(Capability powerType) {


        // The HashSet collapses duplicates, so several statements with one power type add that
        // type once. An empty statement set gives an empty result, and the returned wrapper
        // rejects changes.
        final HashSet<Capability> ret = new HashSet<Capability>();
        Set<FunctionPowerStatement> fss = FunctionPowerStatement.forFunction(powerType);
        for (FunctionPowerStatement statement : fss) {
            ret.add(statement.powerType);
        }
        return Collections.unmodifiableSet(ret);
    }


}

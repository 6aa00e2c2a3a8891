/*
 * Binds one model's peripheral handles into the PinControl contract: eleven handle objects are
 * created with each module instance, getDriver hands out the BarcodeHandle and the anonymous
 * DriverSet hands out the other ten, each accessor returning the same instance on every call.
 * getCapabilities turns the conflict statements reported for a capability into a read-only set of
 * their capability types.
 */
package com.ralvivan.iot.support.device.peripheral;

import com.ralvivan.iot.support.control.PinControl;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver;
import com.ralvivan.iot.support.control.ProductManager.DriverSet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;


public class PowerPinModule extends PinControl {
    private static final String MODEL_NAME = "SystemCtlSdm450HisenseSt908V20";
    private final BarcodeHandle barcodeChannel = new BarcodeHandle();
    private final HfbHandle rfidChannel = new HfbHandle();
    private final UhfHandle thermometerChannel = new UhfHandle();
    private final LfHandle lfChannel = new LfHandle();
    private final FarIrHandle farIrChannel = new FarIrHandle();
    private final FingerPrintHandle uhfChannel = new FingerPrintHandle();
    private final InfraredThermometerHandle fingerprintChannel = new InfraredThermometerHandle();
    private final LaserRangingHandle rs485Channel = new LaserRangingHandle();
    private final SamCardHandle printerChannel = new SamCardHandle();
    private final IdcardHandle infraredChannel = new IdcardHandle();
    private final LaserIrMeterHandle gpioChannel = new LaserIrMeterHandle();


    @Override
    public DeviceDriver getDriver() {
        return barcodeChannel;
    }

    @Override
    public DriverSet getDriverSet() {
        return pinSet;
    }

    /**
     * Each accessor hands back one of the handle objects declared above, matched by the field it
     * reads rather than by the field's name or the accessor's name: for example getRfidDriver
     * returns thermometerChannel, which holds a UhfHandle.
     */
    private final DriverSet pinSet = new DriverSet() {

        @Override
        public RfidDriver getRfidDriver() {
            return thermometerChannel;
        }

        @Override
        public UhfDriver getUhfDriver() {
            return lfChannel;
        }

        @Override
        public SerialDriver getConfig() {
            return farIrChannel;
        }

        @Override
        public ExpanderDriver getExpanderDriver() {
            return uhfChannel;
        }

        @Override
        public ThermometerDriver getThermometerDriver() {
            return fingerprintChannel;
        }

        @Override
        public LaserRangingDriver getLaserRangingDriver() {
            return rfidChannel;
        }

        @Override
        public SamCardDriver getSamCardDriver() {
            return rs485Channel;
        }

        @Override
        public HfBDriver getHfBDriver() {
            return printerChannel;
        }

        @Override
        public LaserMeterDriver getLaserMeterDriver() {
            return infraredChannel;
        }

        @Override
        public IdcardDriver getIdcardDriver() {
            return gpioChannel;
        }

    };

    @Override
    public Set<Capability> getCapabilities(Capability powerType) {

        // Duplicate capability types collapse in the set, so two conflicting statements of the
        // same type yield one entry; with no conflicts the result is empty.
        final HashSet<Capability> ret = new HashSet<>();
        Set<FunctionStatement> fss = FunctionStatement.getConflicts(powerType);
        for (FunctionStatement f : fss) {
            ret.add(f.getPowerType());
        }
        return Collections.unmodifiableSet(ret);

    }
}

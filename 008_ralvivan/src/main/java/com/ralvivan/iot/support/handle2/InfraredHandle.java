/*
 * Drives the infrared thermometer. open and close switch its power pin and one counted use of the
 * shared 5V rail. fetchCapabilities, isPowered and closeDevice work on the InfraredThermometer
 * function lock. getConfig exposes the thermometer mode stored in ModelConfig.infraredModes.
 */
package com.ralvivan.iot.support.handle2;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.ThermometerDriver;

import java.io.IOException;
import java.util.Set;

final class InfraredHandle extends ThermometerDriver {
    @Override
    public String getPortName() {
        return TtyDevice.ttyHSL0.getPath();
    }

    @Override
    public void closeDevice() {
        // Unlike the other handles, this method has no precondition check; calling it without the
        // lock held does nothing.
        if (FunctionLock.InfraredThermometer.isObtained()) {
            FunctionLock.InfraredThermometer.relinquish();
        }
    }

    @Override
    public Set<Capability> fetchCapabilities() {
        // This call is not guarded either: if the lock is already held, it returns an empty set,
        // just as a fresh acquisition does.
        return FunctionLock.InfraredThermometer.obtain();
    }

    @Override
    public boolean isPowered() {
        return FunctionLock.InfraredThermometer.isObtained();
    }

    @Override
    public void open() {
        PowerPin.encrypt_on.powerOn();
        // The 5V rail is shared and counted; close gives back this one use.
        PowerPin.cgp_vbus_5v.increaseUseCount();
        // open returns only after a fixed 100 ms pause.
        SystemClock.sleep(100);
    }

    @Override
    public void close() {
        PowerPin.encrypt_on.powerOff();
        PowerPin.cgp_vbus_5v.decreaseUseCount();
    }





    @Override
    public ThermometerConfig getConfig() {
        return infraredAccess;
    }

    ThermometerConfig infraredAccess = new ThermometerConfig() {
        @Override
        public ThermometerModeSelection getModeSelection() {
            return infraredBuildAccess;
        }
    };

    /**
     * Forwards to ModelConfig.infraredModes, which is created with an empty option list.
     */
    private final ThermometerConfig.ThermometerModeSelection infraredBuildAccess = new ThermometerConfig.ThermometerModeSelection() {
        @Override
        public ThermometerBuildMode getMode() {
            return ModelConfig.infraredModes.get();
        }

        @Override
        public void setMode(ThermometerBuildMode infraredThermometerBuildMode) throws IOException {
            ModelConfig.infraredModes.set(infraredThermometerBuildMode);
        }

        @Override
        public boolean isAvailable() {
            return ModelConfig.infraredModes.isSelected();
        }
    };


}

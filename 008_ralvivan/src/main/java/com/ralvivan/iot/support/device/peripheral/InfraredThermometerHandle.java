/*
 * Thermometer driver whose device methods are all empty: no port name, no capabilities, never
 * powered, and open, close and closeDevice do nothing. Its config returns a mode selection that
 * cannot be changed.
 */
package com.ralvivan.iot.support.device.peripheral;

import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.ThermometerDriver;

import java.io.IOException;
import java.util.Set;

final class InfraredThermometerHandle extends ThermometerDriver {

    @Override
    public void closeDevice() {

    }

    @Override
    public Set<Capability> fetchCapabilities() {
        // Returns null, not an empty set, so callers of fetchCapabilities must handle null.
        return null;
    }

    @Override
    public boolean isPowered() {
        // Always false; nothing is ever obtained here.
        return false;
    }


    @Override
    public String getPortName() {
        return null;
    }

    @Override
    public void open() {

    }

    @Override
    public void close() {

    }

    @Override
    public ThermometerConfig getConfig() {
        return thermometerHolder;
    }

    /**
     * Built once per handle; getConfig returns this same instance each time.
     */
    ThermometerConfig thermometerHolder = new ThermometerConfig() {
        @Override
        public ThermometerModeSelection getModeSelection() {
            return thermometerModeHolder;
        }
    };
    /**
     * Mode selection is fixed: getMode returns null, setMode ignores its argument and isAvailable
     * is always false.
     */
    private final ThermometerConfig.ThermometerModeSelection thermometerModeHolder = new ThermometerConfig.ThermometerModeSelection() {
        @Override
        public ThermometerBuildMode getMode() {
            return null;
        }

        @Override
        public void setMode(ThermometerBuildMode infraredThermometerBuildMode) throws IOException {

        }

        @Override
        public boolean isAvailable() {
            return false;
        }
    };
}

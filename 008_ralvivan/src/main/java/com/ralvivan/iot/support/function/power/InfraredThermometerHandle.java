/*
 * Powers the infrared thermometer through the stm8 pins and tracks its claim on
 * FunctionPowerLock.InfraredThermometer. open writes the road select and baud values, powers on
 * stm8_enable, then waits 100 ms. close powers off only stm8_enable and leaves the written values
 * in place. fetchCapabilities and closeDevice check isPowered in opposite senses, so claims and
 * closeDevice calls must alternate. The build mode goes through the shared infraredBuildModes set,
 * which is created with an empty array of modes.
 */
package com.ralvivan.iot.support.function.power;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.ThermometerDriver;
import com.ralvivan.iot.support.shell.Checks;

import java.io.IOException;
import java.util.Set;

final class InfraredThermometerHandle extends ThermometerDriver {


    @Override
    public String getPortName() {
        return null;
    }

    @Override
    public void open() {
        // Both values are written before the enable pin is powered on, so they are already in
        // place when it switches on.
        CountedPin.stm8_road_select.writeValue("2");
        CountedPin.stm8_baud_value.writeValue("9600");
        CountedPin.stm8_enable.powerOn();
        SystemClock.sleep(100);
    }

    @Override
    public void close() {
        CountedPin.stm8_enable.powerOff();
    }

    @Override
    public void closeDevice() {
        Checks.check(isPowered(), "InfraredThermometer want to relinquish but not obtained here");
        FunctionPowerLock.InfraredThermometer.relinquish();
    }

    @Override
    public Set<Capability> fetchCapabilities() {
        Checks.check(!isPowered(), "InfraredThermometer want to obtain but had obtained here");
        // An empty set is a successful claim; a non-empty set lists the capabilities whose lock
        // blocks it.
        Set<Capability> ret = FunctionPowerLock.InfraredThermometer.obtain();
        return ret;
    }

    @Override
    public boolean isPowered() {
        return FunctionPowerLock.InfraredThermometer.isObtained();
    }


    ////// SDK可选实现  //////


    @Override
    public ThermometerConfig getConfig() {
        return modelProvider;
    }

    /* **** 内置实现部分 ***** */
    ThermometerConfig modelProvider = new ThermometerConfig() {

        @Override
        public ThermometerModeSelection getModeSelection() {
            return buildModeProvider;
        }
    };


    private final ThermometerConfig.ThermometerModeSelection buildModeProvider = new ThermometerConfig.ThermometerModeSelection() {

        @Override
        public ThermometerBuildMode getMode() {
            return ModuleModelSets.infraredBuildModes.getModel();
        }

        @Override
        public void setMode(ThermometerBuildMode module)
                throws IOException {
            ModuleModelSets.infraredBuildModes.setModel(module);
        }

        @Override
        public boolean isAvailable() {
            return ModuleModelSets.infraredBuildModes.isModelSelected();
        }


    };

}

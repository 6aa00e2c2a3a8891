package com.ralvivan.iot.support.function.power;

import android.os.SystemClock;

import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.ThermometerDriver;
import com.ralvivan.iot.support.shell.Checks;

import java.io.IOException;
import java.util.Set;

final class InfraredThermometerHandle extends ThermometerDriver {


    @Override
    public String getDevicePath() {
        return null;
    }

    @Override
    public void powerOn() {
        // Road and baud are written before the enable pin is turned on. The sleep then gives the
        // module 100 ms to settle.
        CountedPin.stm8_road_select.writeValue("2");
        CountedPin.stm8_baud_value.writeValue("9600");
        CountedPin.stm8_enable.powerOn();
        SystemClock.sleep(100);
    }

    @Override
    public void powerOff() {
        CountedPin.stm8_enable.powerOff();
    }

    @Override
    public void relinquish() {
        Checks.check(isObtained(), "InfraredThermometer want to relinquish but not obtained here");
        FunctionPowerLock.InfraredThermometer.relinquish();
    }

    @Override
    public Set<Capability> obtain() {
        // Obtaining twice fails the check. An empty returned set means success.
        Checks.check(!isObtained(), "InfraredThermometer want to obtain but had obtained here");
        Set<Capability> ret = FunctionPowerLock.InfraredThermometer.obtain();
        return ret;
    }

    @Override
    public boolean isObtained() {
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
        public ThermometerBuildMode getBuildMode() {
            // infraredBuildModes has no supported modes, so no build mode can be chosen.
            return ModuleModelSets.infraredBuildModes.getModel();
        }

        @Override
        public void setBuildMode(ThermometerBuildMode module)
                throws IOException {
            ModuleModelSets.infraredBuildModes.setModel(module);
        }

        @Override
        public boolean isBuildModeSelected() {
            return ModuleModelSets.infraredBuildModes.isModelSelected();
        }


    };

}

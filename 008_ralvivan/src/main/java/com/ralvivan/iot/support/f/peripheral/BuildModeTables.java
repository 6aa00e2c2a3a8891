/*
 * Declares six persistent option settings for the peripheral build. Each is created once, when the
 * class is first used, and is shared as static state across the package. Every setting is built by
 * OptionSetting.of from a key, a default and the allowed options, and covers the RFID, scanner,
 * serial jacket, RS485, thermometer or UHF mode. The settings are separate from one another:
 * nothing here ties one setting's value to another's.
 */
package com.ralvivan.iot.support.f.peripheral;

import com.ralvivan.iot.common.config.option.OptionSetting;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver;
import com.ralvivan.iot.support.control.ProductManager.DriverSet;

/**
 * Persistent option settings keyed by the small integers 0 to 5; each pairs a default with the
 * options that may be chosen.
 */
final class BuildModeTables {

    /**
     * Key 0, the RFID build mode. The default DefaultAsBuildOut is also the first option, so
     * BuildIn is the one alternative.
     */
    final static OptionSetting<DriverSet.RfidDriver.RfidBuildMode> buildOutTable = OptionSetting.of(0,
            DriverSet.RfidDriver.RfidBuildMode.DefaultAsBuildOut,
            new DriverSet.RfidDriver.RfidBuildMode[]{DriverSet.RfidDriver.RfidBuildMode.DefaultAsBuildOut,
                    DriverSet.RfidDriver.RfidBuildMode.BuildIn});
    /**
     * The default St908NoSelected is not in the options array, so a fresh configuration reports a
     * model that cannot be chosen through set.
     */
    final static OptionSetting<DeviceDriver.ScannerModel> scanTable = OptionSetting.of(1,
            DeviceDriver.ScannerModel.St908NoSelected,
            new DeviceDriver.ScannerModel[]{DeviceDriver.ScannerModel.MotorolaSE955, DeviceDriver.ScannerModel.HoneywellN4313
                    , DeviceDriver.ScannerModel.HoneywellN3680, DeviceDriver.ScannerModel.ZebraEm1350,
                    DeviceDriver.ScannerModel.ZebraSE4710, DeviceDriver.ScannerModel.NewLandEm3096,
                    DeviceDriver.ScannerModel.HoneywellN6603, DeviceDriver.ScannerModel.NewLandEm3096_115200});
    /**
     * Key 2, the serial build mode. Its JacketAsFarIrWithRs485 is a SerialBuildMode constant,
     * distinct from the Rs485BuildMode constant of the same name in key 3.
     */
    final static OptionSetting<DriverSet.SerialDriver.SerialBuildMode> jacketIrTable = OptionSetting.of(2,
            DriverSet.SerialDriver.SerialBuildMode.DefaultAsBuildIn,
            new DriverSet.SerialDriver.SerialBuildMode[]{DriverSet.SerialDriver.SerialBuildMode.DefaultAsBuildIn,
                    DriverSet.SerialDriver.SerialBuildMode.JacketAsFarIrWithRs485});
    /**
     * Key 3, the RS485 build mode: DefaultAsNon by default, with the jacket mode as the only other
     * choice.
     */
    final static OptionSetting<DriverSet.Rs485Driver.Rs485BuildMode> nonTable = OptionSetting.of(3,
            DriverSet.Rs485Driver.Rs485BuildMode.DefaultAsNon,
            new DriverSet.Rs485Driver.Rs485BuildMode[]{DriverSet.Rs485Driver.Rs485BuildMode.DefaultAsNon,
                    DriverSet.Rs485Driver.Rs485BuildMode.JacketAsFarIrWithRs485});
    /**
     * Only one option is offered, so this setting cannot be switched away from its default.
     */
    final static OptionSetting<DriverSet.ThermometerDriver.ThermometerBuildMode> thermometerTable = OptionSetting.of(4,
            DriverSet.ThermometerDriver.ThermometerBuildMode.DefaultAsJacketAsInfraredThermometerInRs485Place,
            new DriverSet.ThermometerDriver.ThermometerBuildMode[]{
                    DriverSet.ThermometerDriver.ThermometerBuildMode.DefaultAsJacketAsInfraredThermometerInRs485Place});
    /**
     * Key 5, the UHF build mode. Unlike key 0, the default here is the build-in mode, and BuildOut
     * is the alternative.
     */
    final static OptionSetting<DriverSet.UhfDriver.UhfBuildMode> outTable = OptionSetting.of(5,
            DriverSet.UhfDriver.UhfBuildMode.DefaultAsBuildIn,
            new DriverSet.UhfDriver.UhfBuildMode[]{DriverSet.UhfDriver.UhfBuildMode.DefaultAsBuildIn,
                    DriverSet.UhfDriver.UhfBuildMode.BuildOut});

}

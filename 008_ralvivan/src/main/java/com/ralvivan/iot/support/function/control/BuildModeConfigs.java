/*
 * Holds the stored choices the drivers read: the Uhf power mode, the scanner trigger model, the
 * Rfid build mode and the far infrared build mode. Each PersistedOption is made once at class load
 * from a first argument, a default and the allowed values.
 */
package com.ralvivan.iot.support.function.control;

import com.ralvivan.iot.common.config.option.PersistedOption;
import com.ralvivan.iot.support.control.ProductManager;

final class BuildModeConfigs {
    static PersistedOption<ProductManager.DriverSet.UhfDriver.UhfBuildMode> powerModeConfig = PersistedOption.create(0,
            ProductManager.DriverSet.UhfDriver.UhfBuildMode.DefaultAsBuildIn,
            new ProductManager.DriverSet.UhfDriver.UhfBuildMode[]{
                    ProductManager.DriverSet.UhfDriver.UhfBuildMode.DefaultAsBuildIn,
                    ProductManager.DriverSet.UhfDriver.UhfBuildMode.BuildOut});
    /**
     * The default, TriggedByPin, is also the last listed option; the other seven entries name
     * scanner modules.
     */
    static PersistedOption<ProductManager.DeviceDriver.ScannerModel> triggerModeConfig = PersistedOption.create(1,
            ProductManager.DeviceDriver.ScannerModel.TriggedByPin,
            new ProductManager.DeviceDriver.ScannerModel[]{
                    ProductManager.DeviceDriver.ScannerModel.MotorolaSE655,
                    ProductManager.DeviceDriver.ScannerModel.MotorolaSE955,
                    ProductManager.DeviceDriver.ScannerModel.HoneywellN4313,
                    ProductManager.DeviceDriver.ScannerModel.NewLandEm3070,
                    ProductManager.DeviceDriver.ScannerModel.NewLandEm3096,
                    ProductManager.DeviceDriver.ScannerModel.MindeouE966,
                    ProductManager.DeviceDriver.ScannerModel.ZebraEm1350,
                    ProductManager.DeviceDriver.ScannerModel.TriggedByPin});
    /**
     * Starts at DefaultAsBuildOut; BuildIn is the only other value listed.
     */
    static PersistedOption<ProductManager.DriverSet.RfidDriver.RfidBuildMode> uhfBuildModeConfig = PersistedOption.create(2,
            ProductManager.DriverSet.RfidDriver.RfidBuildMode.DefaultAsBuildOut,
            new ProductManager.DriverSet.RfidDriver.RfidBuildMode[]{
                    ProductManager.DriverSet.RfidDriver.RfidBuildMode.DefaultAsBuildOut,
                    ProductManager.DriverSet.RfidDriver.RfidBuildMode.BuildIn});
    /**
     * Created with a null first argument, an empty list of allowed values and DefaultAsBuildOut as
     * the default; FarIrHandle's mode selection reads and writes this option.
     */
    static PersistedOption<ProductManager.DriverSet.SerialDriver.SerialBuildMode> farIrBuildModeConfig = PersistedOption.create(null,
            ProductManager.DriverSet.SerialDriver.SerialBuildMode.DefaultAsBuildOut,
            new ProductManager.DriverSet.SerialDriver.SerialBuildMode[0]);


}

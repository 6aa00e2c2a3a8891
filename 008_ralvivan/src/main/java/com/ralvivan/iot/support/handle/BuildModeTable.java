/*
 * Holds the process-wide selectable settings for build modes and module models. Each setting is
 * created by SelectableSetting.of with a numeric first argument (0 to 5, null for the last), a
 * default value that is null for some, and the array of allowed choices. Handles read and write
 * these shared static instances, so a value set through one handle is seen by every other user of
 * the same field.
 */
package com.ralvivan.iot.support.handle;

import com.ralvivan.iot.common.config.setting.SelectableSetting;
import com.ralvivan.iot.support.control.ProductManager;

public final class BuildModeTable {
    /**
     * DefaultAsBuildIn is both the default and the first of two choices.
     */
    public final static SelectableSetting<ProductManager.DeviceDriver.BuildMode> barcodeBuildModes = SelectableSetting.of(0, ProductManager.DeviceDriver.BuildMode
            .DefaultAsBuildIn, new ProductManager.DeviceDriver.BuildMode[]{ProductManager.DeviceDriver.BuildMode
            .DefaultAsBuildIn, ProductManager.DeviceDriver.BuildMode.BuildOut});

    /**
     * TriggedByPin is the default. Selecting HoneywellN6603 makes fromPowerType map
     * Capability.Barcode to Barcode_N6603.
     */
    public final static SelectableSetting<ProductManager.DeviceDriver.ScannerModel> barcodeTriggerModes = SelectableSetting.of(1, ProductManager.DeviceDriver
            .ScannerModel.TriggedByPin, new ProductManager.DeviceDriver.ScannerModel[]{ProductManager.DeviceDriver.ScannerModel.TriggedByPin , ProductManager.DeviceDriver
            .ScannerModel.HoneywellN6603});

    /**
     * Typed with UhfDriver.UhfBuildMode. BarcodeHandle's buildModeConfig points at this same
     * instance.
     */
    public final static SelectableSetting<ProductManager.DriverSet.UhfDriver.UhfBuildMode> lfBuildModes = SelectableSetting
            .of(2, ProductManager.DriverSet.UhfDriver.UhfBuildMode
                            .DefaultAsBuildIn,
                    new ProductManager.DriverSet.UhfDriver.UhfBuildMode[]{ProductManager.DriverSet.UhfDriver.UhfBuildMode
                            .DefaultAsBuildIn, ProductManager.DriverSet.UhfDriver.UhfBuildMode.BuildOut});

    /**
     * No default is given, and four model choices are offered.
     */
    public final static SelectableSetting<ProductManager.DriverSet.UhfDriver.UhfModel> lfModels = SelectableSetting.of(3, null, new ProductManager.DriverSet.UhfDriver.UhfModel[]{ProductManager.DriverSet.UhfDriver
            .UhfModel.ModelA_134k6900, ProductManager.DriverSet.UhfDriver.UhfModel.ModelB2_134k6830, ProductManager.DriverSet.UhfDriver.UhfModel.ModelC_125k6930,
            ProductManager.DriverSet.UhfDriver.UhfModel.ModelD_134kSmcHrm20});

    /**
     * No default is given, and the two choices list DefaultAsBuildOut first.
     */
    public final static SelectableSetting<ProductManager.DriverSet.RfidDriver.RfidBuildMode> farIrBuildModes = SelectableSetting.of(4, null, new ProductManager
            .DriverSet
            .RfidDriver.RfidBuildMode[]
            {ProductManager.DriverSet.RfidDriver.RfidBuildMode.DefaultAsBuildOut, ProductManager.DriverSet.RfidDriver.RfidBuildMode.BuildIn});

    /**
     * Typed with RfidDriver.RfidModel, with seven choices and no default.
     */
    public final static SelectableSetting<ProductManager.DriverSet.RfidDriver.RfidModel> uhfModels = SelectableSetting.of(5, null, new ProductManager.DriverSet
            .RfidDriver.RfidModel[]
            {ProductManager.DriverSet.RfidDriver.RfidModel.RMU900Plus, ProductManager.DriverSet.RfidDriver.RfidModel.Rlm300, ProductManager.DriverSet.RfidDriver.RfidModel.HikRfm101, ProductManager.DriverSet.RfidDriver.RfidModel.M500,
                    ProductManager.DriverSet.RfidDriver.RfidModel.M2600, ProductManager.DriverSet.RfidDriver.RfidModel.NANO, ProductManager.DriverSet.RfidDriver.RfidModel.Rlm600
            });


    /**
     * Passes null for both the first argument and the default, with an empty choice array, so it
     * offers no choices. FarIrHandle's mode selection reads and writes it.
     */
    public final static SelectableSetting<ProductManager.DriverSet.SerialDriver.SerialBuildMode> emptyModes = SelectableSetting.of(null, null,
            new ProductManager.DriverSet.SerialDriver
                    .SerialBuildMode[0]);
}

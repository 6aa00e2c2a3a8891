/*
 * Holds the static selections of module models and build modes that drivers read and change. Each
 * is built by Selection.create from a first argument, a second argument and an array of allowed
 * values. BarcodeHandle reads and writes barcodeModels through its capability selection. The
 * others hold UhfDriver and RfidDriver build modes and models, plus two selections with no options
 * at all.
 */
package com.ralvivan.iot.support.device.peripheral;

import com.ralvivan.iot.support.control.ProductManager;

final class ModuleOptions {
    /**
     * First argument 0. St908NoSelected is passed as the second argument but is not in the options
     * array. The array lists seven scanner models, including ZebraSE2100, the model that
     * FunctionStatement maps to BarcodeOf2100.
     */
    final static com.ralvivan.iot.common.settings.selection.Selection<ProductManager.DeviceDriver.ScannerModel> barcodeModels =
            com.ralvivan.iot.common.settings.selection.Selection.create(0, ProductManager.DeviceDriver.ScannerModel.St908NoSelected,
                    new ProductManager.DeviceDriver.ScannerModel[]{
                            ProductManager.DeviceDriver.ScannerModel.HoneywellN4313,
                            ProductManager.DeviceDriver.ScannerModel.HoneywellN3680,
                            ProductManager.DeviceDriver.ScannerModel.NewLandEm3096,
                            ProductManager.DeviceDriver.ScannerModel.ZebraEm1350,
                            ProductManager.DeviceDriver.ScannerModel.ZebraSE2100,
                            ProductManager.DeviceDriver.ScannerModel.SC2D03V4,
                            ProductManager.DeviceDriver.ScannerModel.XHZC,
                    });
    /**
     * Holds UhfDriver build modes: two options, first argument 1 and a null second argument.
     */
    final static com.ralvivan.iot.common.settings.selection.Selection<ProductManager.DriverSet.UhfDriver.UhfBuildMode> outputModes =
            com.ralvivan.iot.common.settings.selection.Selection.create(1, null,
                    new ProductManager.DriverSet.UhfDriver.UhfBuildMode[]{
                            ProductManager.DriverSet.UhfDriver.UhfBuildMode.DefaultAsBuildIn,
                            ProductManager.DriverSet.UhfDriver.UhfBuildMode.BuildOut
                    });
    /**
     * Holds UhfDriver models: three options, first argument 2 and a null second argument.
     */
    final static  com.ralvivan.iot.common.settings.selection.Selection<ProductManager.DriverSet.UhfDriver.UhfModel> modelTypes =
            com.ralvivan.iot.common.settings.selection.Selection.create(2, null,
                    new ProductManager.DriverSet.UhfDriver.UhfModel[]{
                            ProductManager.DriverSet.UhfDriver.UhfModel.ModelA_134k6900,
                            ProductManager.DriverSet.UhfDriver.UhfModel.ModelC_125k6930,
                            ProductManager.DriverSet.UhfDriver.UhfModel.ModelB2_134k6830
                    });
    /**
     * Holds RfidDriver build modes: two options, first argument 3 and a null second argument.
     */
    final static  com.ralvivan.iot.common.settings.selection.Selection<ProductManager.DriverSet.RfidDriver.RfidBuildMode> inputModes =
            com.ralvivan.iot.common.settings.selection.Selection.create(3, null,
                    new ProductManager.DriverSet.RfidDriver.RfidBuildMode[]{
                            ProductManager.DriverSet.RfidDriver.RfidBuildMode.DefaultAsBuildOut,
                            ProductManager.DriverSet.RfidDriver.RfidBuildMode.BuildIn});

    /**
     * Holds RfidDriver models: seven options, first argument 4. The first arguments 0 to 4 are
     * distinct across the five non-empty selections.
     */
    final static  com.ralvivan.iot.common.settings.selection.Selection<ProductManager.DriverSet.RfidDriver.RfidModel> moduleModels =
            com.ralvivan.iot.common.settings.selection.Selection.create(4, null,
                    new ProductManager.DriverSet.RfidDriver.RfidModel[]{
                            ProductManager.DriverSet.RfidDriver.RfidModel.RMU900Plus,
                            ProductManager.DriverSet.RfidDriver.RfidModel.Rlm300,
                            ProductManager.DriverSet.RfidDriver.RfidModel.HikRfm101,
                            ProductManager.DriverSet.RfidDriver.RfidModel.M500,
                            ProductManager.DriverSet.RfidDriver.RfidModel.M2600,
                            ProductManager.DriverSet.RfidDriver.RfidModel.NANO,
                            ProductManager.DriverSet.RfidDriver.RfidModel.Rlm600});

    /**
     * Null first and second arguments and a zero-length options array, so this selection offers no
     * serial build mode.
     */
    final static com.ralvivan.iot.common.settings.selection.Selection<ProductManager.DriverSet.SerialDriver.SerialBuildMode> emptyTypesB =
            com.ralvivan.iot.common.settings.selection.Selection.create(null, null, new ProductManager.DriverSet.SerialDriver.SerialBuildMode[0]);

    /**
     * Built the same way as emptyTypesB, so it offers no thermometer build mode.
     */
    final static com.ralvivan.iot.common.settings.selection.Selection<ProductManager.DriverSet.ThermometerDriver.ThermometerBuildMode> emptyTypesF =
            com.ralvivan.iot.common.settings.selection.Selection.create(null, null, new ProductManager.DriverSet.ThermometerDriver.ThermometerBuildMode[0]);

}

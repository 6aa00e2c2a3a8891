/*
 * Holds one static DriverModelSet for each kind of module choice, so the handles and other callers
 * share the same stored selection. Each set is built from a first argument, a second value and the
 * list of models or build modes it supports. The handles in this package read and write
 * barcodeModuleModels, fingerPrintModels, farIrBuildModes and infraredBuildModes through their
 * config objects.
 */
package com.ralvivan.iot.support.function.power;

import com.ralvivan.iot.core.config.model.DriverModelSet;
import com.ralvivan.iot.support.control.ProductManager;

/**
 * In order to easy set/get/list function modules
 * <p>
 */
final class ModuleModelSets {
    /**
     * Across the first six sets the first argument runs from 0 to 5. The second value is
     * St908NoSelected here, ModelC_FBI for fingerPrintModels, and null for the rest.
     */
    static final DriverModelSet<ProductManager.DeviceDriver.ScannerModel> barcodeModuleModels = DriverModelSet.create(0, ProductManager.DeviceDriver.ScannerModel.St908NoSelected, ProductManager.DeviceDriver.ScannerModel.TriggedByPin,
            ProductManager.DeviceDriver.ScannerModel.ZebraSE4750, ProductManager.DeviceDriver.ScannerModel.HoneywellN6603);
    static final DriverModelSet<ProductManager.DriverSet.UhfDriver.UhfBuildMode> buildOutModes = DriverModelSet.create(1, null, ProductManager.DriverSet.UhfDriver.UhfBuildMode.DefaultAsBuildIn, ProductManager.DriverSet.UhfDriver.UhfBuildMode.BuildOut);
    static final DriverModelSet<ProductManager.DriverSet.UhfDriver.UhfModel> lfModels = DriverModelSet.create(2, null, ProductManager.DriverSet.UhfDriver.UhfModel.ModelA_134k6900, ProductManager.DriverSet.UhfDriver.UhfModel.ModelC_125k6930,
            ProductManager.DriverSet.UhfDriver.UhfModel.ModelB2_134k6830);
    static final DriverModelSet<ProductManager.DriverSet.RfidDriver.RfidBuildMode> buildInModes = DriverModelSet.create(3, null, ProductManager.DriverSet.RfidDriver.RfidBuildMode.DefaultAsBuildOut, ProductManager.DriverSet.RfidDriver.RfidBuildMode.BuildIn);
    static final DriverModelSet<ProductManager.DriverSet.RfidDriver.RfidModel> rfidModels = DriverModelSet.create(4, null, ProductManager.DriverSet.RfidDriver.RfidModel.RMU900Plus, ProductManager.DriverSet.RfidDriver.RfidModel.Rlm300,
            ProductManager.DriverSet.RfidDriver.RfidModel.HikRfm101, ProductManager.DriverSet.RfidDriver.RfidModel.M500, ProductManager.DriverSet.RfidDriver.RfidModel.M2600, ProductManager.DriverSet.RfidDriver.RfidModel.NANO,
            ProductManager.DriverSet.RfidDriver.RfidModel.Rlm600);
    /**
     * ModelC_FBI is passed both as the second value and inside the supported list.
     */
    static final DriverModelSet<ProductManager.DriverSet.ExpanderDriver.ExpanderModel> fingerPrintModels = DriverModelSet.create(5, ProductManager.DriverSet.ExpanderDriver.ExpanderModel.ModelC_FBI,
            ProductManager.DriverSet.ExpanderDriver.ExpanderModel.ModelB_Zhiang_USB_LD8800M, ProductManager.DriverSet.ExpanderDriver.ExpanderModel.ModelC_FBI,
            ProductManager.DriverSet.ExpanderDriver.ExpanderModel.ModelD_DiAnJie_TLK1NC02, ProductManager.DriverSet.ExpanderDriver.ExpanderModel.ModelE_Zhiang_USB_A360);

    /**
     * This set and infraredBuildModes both pass null for the first two arguments and an empty
     * array, so they list no supported modes.
     */
    static final DriverModelSet<ProductManager.DriverSet.SerialDriver.SerialBuildMode> farIrBuildModes = DriverModelSet.create(null,
            null,
            new ProductManager.DriverSet.SerialDriver.SerialBuildMode[0]);
    static final DriverModelSet<ProductManager.DriverSet.ThermometerDriver.ThermometerBuildMode> infraredBuildModes = DriverModelSet.create(null,
            null,
            new ProductManager.DriverSet.ThermometerDriver.ThermometerBuildMode[0]);
}

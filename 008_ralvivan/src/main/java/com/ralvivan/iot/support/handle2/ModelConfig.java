/*
 * Holds the option stores for the peripheral settings as static shared objects, so every handle
 * that reads one sees the same selection. Each store is created with a first argument (distinct
 * Integers 0 to 4, or null), a second value, and the array of accepted options.
 */
package com.ralvivan.iot.support.handle2;

import com.ralvivan.iot.common.config.store.OptionStore;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver.ScannerModel;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver.UhfBuildMode;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver.UhfModel;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.RfidDriver.RfidBuildMode;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.RfidDriver.RfidModel;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.SerialDriver.SerialBuildMode;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.ThermometerDriver.ThermometerBuildMode;

final class ModelConfig {
    /**
     * The list includes HoneywellN3680 and HoneywellN6603, the two models that BarcodeHandle
     * treats apart from the rest.
     */
    final static OptionStore<ScannerModel> barcodeModels = OptionStore.create(Integer.valueOf(0), ScannerModel.St908NoSelected, new ScannerModel[]{
            ScannerModel.HoneywellN4313, ScannerModel.HoneywellN3680, ScannerModel.NewLandEm3096, ScannerModel.ZebraEm1350, ScannerModel.HoneywellN6603, ScannerModel.SC2D03V4});
    /**
     * Both modes listed here have a case in LfHandle's port and power switches.
     */
    final static OptionStore<UhfBuildMode> lfBuildModes = OptionStore.create(Integer.valueOf(1), UhfBuildMode.BuildOut, new UhfBuildMode[]{
            UhfBuildMode.DefaultAsBuildIn, UhfBuildMode.BuildOut});
    final static OptionStore<UhfModel> lfModels = OptionStore.create(Integer.valueOf(2), null, new UhfModel[]{UhfModel.ModelA_134k6900, UhfModel.ModelC_125k6930, UhfModel.ModelB2_134k6830, UhfModel.ModelD_134kSmcHrm20});
    final static OptionStore<RfidBuildMode> uhfBuildModes = OptionStore.create(Integer.valueOf(3), null, new RfidBuildMode[]{
            RfidBuildMode.DefaultAsBuildOut, RfidBuildMode.BuildIn});
    final static OptionStore<RfidModel> uhfModels = OptionStore.create(Integer.valueOf(4), null, new RfidModel[]{RfidModel.RMU900Plus, RfidModel.Rlm300, RfidModel.HikRfm101, RfidModel.M500, RfidModel.M2600, RfidModel.NANO, RfidModel.Rlm600});
    /**
     * These two stores get null for both leading arguments and an empty option array.
     * InfraredHandle forwards its mode calls to infraredModes.
     */
    final static OptionStore<SerialBuildMode> idcardModes = OptionStore.create(null, null, new SerialBuildMode[0]);
    final static OptionStore<ThermometerBuildMode> infraredModes = OptionStore.create(null, null, new ThermometerBuildMode[0]);
}

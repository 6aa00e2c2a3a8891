package com.ralvivan.iot.support.control.device;

import com.ralvivan.iot.common.prefs.option.PersistentOption;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver.BuildMode;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver.ScannerModel;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.RfidDriver.RfidBuildMode;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.RfidDriver.RfidModel;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.SerialDriver.SerialBuildMode;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver.UhfBuildMode;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver.UhfModel;

/**
 * The persisted build modes and module models of this terminal's handles, in slots 0 to 5; the
 * far-infrared build mode has no slot and no choice. Slots, defaults and options are those of the
 * sibling table {@code handle.BuildModeTable}.
 */
final class BuildModes {

    static final PersistentOption<BuildMode> barcodeBuildMode = PersistentOption.create(0,
            BuildMode.DefaultAsBuildIn,
            new BuildMode[]{BuildMode.DefaultAsBuildIn, BuildMode.BuildOut});

    static final PersistentOption<ScannerModel> barcodeModuleModel = PersistentOption.create(1,
            ScannerModel.TriggedByPin,
            new ScannerModel[]{ScannerModel.TriggedByPin, ScannerModel.HoneywellN6603});

    static final PersistentOption<UhfBuildMode> lfBuildMode = PersistentOption.create(2,
            UhfBuildMode.DefaultAsBuildIn,
            new UhfBuildMode[]{UhfBuildMode.DefaultAsBuildIn, UhfBuildMode.BuildOut});

    static final PersistentOption<UhfModel> lfModuleModel = PersistentOption.create(3, null,
            new UhfModel[]{UhfModel.ModelA_134k6900, UhfModel.ModelB2_134k6830,
                    UhfModel.ModelC_125k6930, UhfModel.ModelD_134kSmcHrm20});

    static final PersistentOption<RfidBuildMode> uhfConfiguration = PersistentOption.create(4, null,
            new RfidBuildMode[]{RfidBuildMode.DefaultAsBuildOut, RfidBuildMode.BuildIn});

    static final PersistentOption<RfidModel> uhfModuleModel = PersistentOption.create(5, null,
            new RfidModel[]{RfidModel.RMU900Plus, RfidModel.Rlm300, RfidModel.HikRfm101,
                    RfidModel.M500, RfidModel.M2600, RfidModel.NANO, RfidModel.Rlm600});

    static final PersistentOption<SerialBuildMode> farIrBuildMode =
            PersistentOption.create(null, null, new SerialBuildMode[0]);
}

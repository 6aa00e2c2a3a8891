/*
 * Holds the shared model and build-mode selections, one Modelor per function, which the handles
 * read and write through their config accessors. Each selection is created from a number, a second
 * value and the array of allowed choices.
 */
package com.ralvivan.iot.support.power.function;

import com.ralvivan.iot.common.settings.selection.Modelor;
import com.ralvivan.iot.support.control.ProductManager.DeviceDriver.ScannerModel;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.ExpanderDriver.ExpanderModel;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver.UhfBuildMode;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.UhfDriver.UhfModel;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.SerialDriver.SerialBuildMode;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.ThermometerDriver.ThermometerBuildMode;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.RfidDriver.RfidBuildMode;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.RfidDriver.RfidModel;

/**
 * The first arguments run from 0 to 5 across the first six selections, each number used once, and
 * the last two pass null. The second argument of barcodeModels, St908NoSelected, is not among its
 * options.
 */
final class FunctionModels {
	/**
	 * 模块配置 编号{0,1,2...}
	 */

	final static Modelor<ScannerModel> barcodeModels = Modelor.create(0,
			ScannerModel.St908NoSelected, new ScannerModel[] {
					ScannerModel.MotorolaSE955,
					ScannerModel.ZebraSE4710,
					ScannerModel.HoneywellN3680, ScannerModel.HoneywellN4313,
					ScannerModel.NewLandEm3096, 
					ScannerModel.ZebraEm1350,
					ScannerModel.HoneywellN6603,
					ScannerModel.ZebraSE4750});
	/**
	 * Names and element types cross here: rfidBuildModes and rfidModels hold Uhf types, while
	 * uhfBuildModes and uhfModels hold Rfid types, so choose them by type.
	 */
	final static Modelor<UhfBuildMode> rfidBuildModes = Modelor.create(1, null,
			new UhfBuildMode[] {UhfBuildMode.DefaultAsBuildIn,
					UhfBuildMode.BuildOut});
	final static Modelor<UhfModel> rfidModels = Modelor.create(2, null,
			new UhfModel[] { UhfModel.ModelA_134k6900, UhfModel.ModelC_125k6930,
					UhfModel.ModelB2_134k6830, });
	final static Modelor<RfidBuildMode> uhfBuildModes = Modelor.create(3, null,
			new RfidBuildMode[] { RfidBuildMode.DefaultAsBuildOut,
					RfidBuildMode.BuildIn, });
	final static Modelor<RfidModel> uhfModels = Modelor.create(4, null, new RfidModel[] {
			RfidModel.RMU900Plus, RfidModel.Rlm300, RfidModel.HikRfm101,
			RfidModel.M500, RfidModel.M2600, RfidModel.NANO, RfidModel.Rlm600});
	/**
	 * Used by FingerPrintHandle; its second argument, ModelC_FBI, is also one of its three
	 * options.
	 */
	final static Modelor<ExpanderModel> fingerPrintModels = Modelor.create(5,
			ExpanderModel.ModelC_FBI, new ExpanderModel[] {
					ExpanderModel.ModelB_Zhiang_USB_LD8800M,
					ExpanderModel.ModelC_FBI, 
					ExpanderModel.ModelD_DiAnJie_TLK1NC02, 
			});
	/**
	 * The far-infrared and thermometer build modes have a null number, a null second value and an
	 * empty option array; FarIrHandle and InfraredThermometerHandle read and write them.
	 */
	final static Modelor<SerialBuildMode> farIrBuildModes = Modelor.create(null, null,
			new SerialBuildMode[] {});
	
	final static Modelor<ThermometerBuildMode> infraredBuildModes = Modelor.create(null,
			null, new ThermometerBuildMode[] {});
}

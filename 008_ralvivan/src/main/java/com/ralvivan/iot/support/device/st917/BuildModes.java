/*
 * Holds four persisted build-mode options for this device as ConfigOption statics. The static
 * block creates each one once, with a default value and the list of values it may take. The handle
 * classes read and write these options through their config accessors: LfHandle uses lfBuildMode,
 * BarcodeHandle uses barcodeModuleMode and FarIrHandle uses farIrBuildMode.
 */
package com.ralvivan.iot.support.device.st917;

import com.ralvivan.iot.common.config.store.ConfigOption;
import com.ralvivan.iot.support.control.ProductManager;

final class BuildModes {

	/**
	 * 当前的低频配置
	 * <p/>
	 * 内置/外壳
	 */
	static final ConfigOption<ProductManager.DriverSet.UhfDriver.UhfBuildMode> lfBuildMode;

	/**
	 * 当前的条码模组配置
	 * <p/>
	 * 厂家指定
	 * <p/>
	 * 工作模式
	 */
	static final ConfigOption<ProductManager.DeviceDriver.ScannerModel> barcodeModuleMode;

	/**
	 * 当前的RFID配置
	 * <p/>
	 * 内置/外壳
	 */
	static final ConfigOption<ProductManager.DriverSet.RfidDriver.RfidBuildMode> uhfBuildMode;

	/**
	 * 当前的远红外配置
	 */
	static final ConfigOption<ProductManager.DriverSet.SerialDriver.SerialBuildMode> farIrBuildMode;

	static {
		// lfBuildMode defaults to DefaultAsBuildIn. LfHandle.getPortName and setCapability switch
		// on this value to pick the serial port and the power pins to raise.
		lfBuildMode = ConfigOption.create(
				Integer.valueOf(0),
				ProductManager.DriverSet.UhfDriver.UhfBuildMode.DefaultAsBuildIn,
				new ProductManager.DriverSet.UhfDriver.UhfBuildMode[]{
						ProductManager.DriverSet.UhfDriver.UhfBuildMode.DefaultAsBuildIn,
						ProductManager.DriverSet.UhfDriver.UhfBuildMode.BuildOut});
		// The default, TriggedByPin, is also the last of the eight candidates listed.
		barcodeModuleMode = ConfigOption.create(
				Integer.valueOf(1),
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
		uhfBuildMode = ConfigOption.create(
				Integer.valueOf(2),
				ProductManager.DriverSet.RfidDriver.RfidBuildMode.DefaultAsBuildOut,
				new ProductManager.DriverSet.RfidDriver.RfidBuildMode[]{
						ProductManager.DriverSet.RfidDriver.RfidBuildMode.DefaultAsBuildOut,
						ProductManager.DriverSet.RfidDriver.RfidBuildMode.BuildIn});
		// Unlike the three options above, farIrBuildMode is created with a null first argument and
		// an empty candidate array; its default is DefaultAsBuildOut.
		farIrBuildMode = ConfigOption.create(
				null,
				ProductManager.DriverSet.SerialDriver.SerialBuildMode.DefaultAsBuildOut,
				new ProductManager.DriverSet.SerialDriver.SerialBuildMode[0]);
	}
}

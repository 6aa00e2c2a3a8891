/*
 * Powers the fingerprint expander according to the installed model and holds the FingerPrint power
 * claim. open and close read the selected model through ProductManager on each call and branch on
 * it. ModelC_FBI also drives the ldo_fb_en pin, ModelB and ModelD only use USB channel2, and any
 * other model does nothing. The channel handle is kept between open and close. getConfig exposes
 * the model selection kept in FunctionModels.fingerPrintModels, while fetchCapabilities,
 * closeDevice and isPowered manage the claim.
 */
package com.ralvivan.iot.support.power.function;

import com.ralvivan.iot.common.settings.selection.Modelor;
import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.control.ProductManager.Capability;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.ExpanderDriver;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.ExpanderDriver.ExpanderConfig;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.ExpanderDriver.ExpanderConfig.ExpanderSelection;
import com.ralvivan.iot.support.control.ProductManager.DriverSet.ExpanderDriver.ExpanderModel;
import com.ralvivan.iot.support.radio.usb.UsbChannelOwner;
import com.ralvivan.iot.support.radio.usb.UsbChannelOwner.ChannelId;
import com.ralvivan.iot.support.shell.Asserts;
import com.ralvivan.support.util.SerialPort;

import java.io.IOException;
import java.util.Set;

/**
 * 指纹单件
 * <p>
 * 持有其它模块，则失败返回冲突模块枚举
 * 
 */
final class FingerPrintHandle extends ExpanderDriver {
	@Override
	public SerialPort.Setting getPort() {
		// There is no serial port setting; open and close use USB channel2 instead.
		return null;
	}

	FingerPrintHandle() {
	}

	@Override
	synchronized public void open() {
		// A null model makes this switch throw NullPointerException.
		ExpanderModel currentInstalledFpModuleModel = ProductManager.getInstance().getDriverSet().getExpanderDriver().getConfig().getSelection().getModel();

		switch (currentInstalledFpModuleModel) {
		case ModelC_FBI:
			PowerPin.ldo_fb_en.increaseUse();
			// If open yields null, no OTG call is made, but ldo_fb_en has already been counted up
			// and close still counts it down.
			channelHandle = UsbChannelOwner.open(ChannelId.channel2);
			if (channelHandle != null) {
				channelHandle.useOtg();
			}
			break;

		case ModelD_DiAnJie_TLK1NC02:
		case ModelB_Zhiang_USB_LD8800M:
			channelHandle = UsbChannelOwner.open(ChannelId.channel2);
			if (channelHandle != null) {
				channelHandle.enableOtg();
			}
			break;
		default:
			break;
		}
	}

	@Override
	synchronized public void close() {
		// close branches on the model as it is read now, so changing the selection between open
		// and close runs the other branch: the ldo_fb_en count is then left raised, or lowered
		// without a matching raise.
		ExpanderModel currentInstalledFpModuleModel = ProductManager.getInstance().getDriverSet().getExpanderDriver().getConfig().getSelection().getModel();
		switch (currentInstalledFpModuleModel) {
		case ModelC_FBI:
			PowerPin.ldo_fb_en.decreaseUse();
			if (channelHandle != null) {
				// ModelC_FBI releases the channel to the device, whereas ModelB and ModelD release
				// it and power it off.
				channelHandle.releaseToDevice();
				channelHandle = null;
			}

			break;

		case ModelD_DiAnJie_TLK1NC02:
		case ModelB_Zhiang_USB_LD8800M:
			if (channelHandle != null) {
				channelHandle.releaseAndPowerOff();
				channelHandle = null;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 获取驱动配置结构接口
	 */

	// <配置>

	@Override
	public ExpanderConfig getConfig() {
		return moduleAccessor;
	}

	ExpanderConfig moduleAccessor = new ExpanderConfig() {

		@Override
		public ExpanderSelection getSelection() {
			return modelAccessor;
		}
	};

	ExpanderSelection modelAccessor = new ExpanderSelection() {

		@Override
		public ExpanderModel getModel() {
			return models.get();
		}

		@Override
		public void setModel(ExpanderModel fpModuleModel) throws IOException {
			models.set(fpModuleModel);
		}

		@Override
		public boolean isAvailable() {
			return models.isSet();
		}

		@Override
		public Set<ExpanderModel> getModels() {
			return models.getOptions();

		}
	};
	// </配置>

	synchronized public boolean isPowered() {
		return FunctionPowerState.FingerPrint
				.isHeld();
	}

	synchronized public Set<Capability> fetchCapabilities() {
		Asserts.check(!isPowered(),
				"FingerPrint want to obtain but had obtained here");
		return FunctionPowerState.FingerPrint.obtain();
	}

	synchronized public void closeDevice() {
		Asserts.check(isPowered(),
				"FingerPrint want to relinquish but not obtained here");
		FunctionPowerState.FingerPrint.release();
	}

	Modelor<ExpanderModel> models = FunctionModels.fingerPrintModels;

	/**
	 * Set by open and cleared by close; it also stays null when the channel open returned null.
	 */
	private UsbChannelOwner channelHandle = null;

}

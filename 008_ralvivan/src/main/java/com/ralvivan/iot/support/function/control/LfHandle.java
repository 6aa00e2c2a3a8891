/*
 * Switches low-frequency reader models on and off according to the persisted build mode:
 * setCapability records a model and powers it, start powers down whichever model was recorded and
 * clears it, and fetchCapabilities, closeDevice and isPowered delegate the claim to
 * PowerFunction.Lf. The mode is read through ProductManager's current driver set each time, which
 * reaches BuildModeConfigs.powerModeConfig via lfBuildModeAccess when this handle is the installed
 * UhfDriver. currentModel is the only mutable state and is guarded by this object's monitor.
 */
package com.ralvivan.iot.support.function.control;

import com.ralvivan.iot.support.control.ProductManager;
import com.ralvivan.iot.support.shell.LogUtil;

import java.io.IOException;
import java.util.Set;

final class LfHandle extends ProductManager.DriverSet.UhfDriver {
	private static final String TAG = "HandleOfHfB";

	private UhfModel currentModel;



	@Override
	public String getPortName() {


		if (LogUtil.isEnabled())
			LogUtil.debug(TAG, "当前低频配置为：", ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode());

		String portNameBuff;
		// Both supported modes resolve to the same ttyHSL1 path; any other mode value throws
		// UnsupportedOperationException.
		switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
			case DefaultAsBuildIn:
				portNameBuff = SerialPortDevice.ttyHSL1.getPath();
				break;
			case BuildOut:
				portNameBuff = SerialPortDevice.ttyHSL1.getPath();
				break;
			default:
				throw new UnsupportedOperationException();


		}
		return portNameBuff;
	}


	@Override
	public synchronized void setCapability(UhfModel transceiverModel) {
		if (transceiverModel == null)
			throw new IllegalArgumentException();

		// A model already recorded is shut down first via start, which also clears currentModel;
		// for example ModelA in BuildOut loses XT_DC_IN_EN and goes to ttysWk0 before a new ModelC
		// turns on XT_VBAT_OUT_EN and ttysWk2.
		if (currentModel != null)
			start();

		// currentModel stays set even if the mode switch below throws.
		currentModel = transceiverModel;

		if (LogUtil.isEnabled())
			LogUtil.debug(TAG, "当前低频配置为：", ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode());

		switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
			// In DefaultAsBuildIn the model makes no difference: every model gets XT_LF_EN and
			// ttysWk3.
			case DefaultAsBuildIn:
				XtPin.XT_LF_EN.setEnabled(true);
				SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk3);
				break;
			case BuildOut:
				switch (transceiverModel) {
					case ModelA_134k6900:
						XtPin.XT_DC_IN_EN.setEnabled(true);
						SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk2);
						break;
					case ModelB_134k6830:
					case ModelB2_134k6830:
					case ModelC_125k6930:
						XtPin.XT_VBAT_OUT_EN.setEnabled(true);
						SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk2);
						break;
					case ModelD_134kSmcHrm20:
						XtPin.XT_DC_IN_EN.setEnabled(true);
						SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk2);
						break;
					default:
						throw new IllegalStateException("unknown lf model");
				}
				break;
			default:
				throw new UnsupportedOperationException("unknown lf configuration");
		}

	}

	@Override
	public synchronized void start() {
		// Returns at once when nothing is recorded, so repeated calls, or a call before
		// setCapability, change no pins.
		if (currentModel == null)
			return;

		if (LogUtil.isEnabled())
			LogUtil.debug(TAG, "当前低频配置为：", ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode());

		// The mode is read again here rather than remembered from setCapability, so a mode saved
		// in between selects the power-down branch of the new mode.
		switch (ProductManager.getInstance().getDriverSet().getUhfDriver().getConfig().getModeSelection().getMode()) {
			case DefaultAsBuildIn:
				switch (currentModel) {
					case ModelA_134k6900:
					case ModelB_134k6830:
					case ModelB2_134k6830:
						XtPin.XT_LF_EN.setEnabled(false);
						SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk0);
						break;
					// ModelC in DefaultAsBuildIn turns off XT_LF_EN and resets routing.
					case ModelC_125k6930:
						XtPin.XT_LF_EN.setEnabled(false);
						SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk0);
						break;
					case ModelD_134kSmcHrm20:
						XtPin.XT_LF_EN.setEnabled(false);
						SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk0);
						break;
					default:
						throw new IllegalStateException("unknown lf model");
				}
				break;
			case BuildOut:
				switch (currentModel) {
					case ModelA_134k6900:
						XtPin.XT_DC_IN_EN.setEnabled(false);
						SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk0);
						break;
					case ModelB_134k6830:
					case ModelB2_134k6830:
					// XT_VBAT_OUT_EN enabled for these models is turned off here, so its
					// reference count is given back.
					case ModelC_125k6930:
						XtPin.XT_VBAT_OUT_EN.setEnabled(false);
						//无需其它操作
						SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk0);
						break;
					case ModelD_134kSmcHrm20:
						XtPin.XT_DC_IN_EN.setEnabled(false);
						SerialPortDevice.ttyHSL1.applyPlace(SerialPortDevice.TtysWakeState.ttysWk0);
						break;
					default:
						throw new IllegalStateException("unknown lf model");
				}
				break;
			default:
				throw new UnsupportedOperationException("unknown lf configuration");
		}


		// Cleared only after the pins are switched; if a branch throws, the model remains
		// recorded.
		currentModel = null;
	}

	@Override
	public synchronized Set<ProductManager.Capability> fetchCapabilities() {
		// The set returned by PowerFunction.Lf.obtain is passed back unchanged and only logged
		// here.
		Set<ProductManager.Capability> sf = PowerFunction.Lf.obtain();//功能驱动接口在需要加锁时调用此函数来加锁

		//******************日志处理****************
		if (LogUtil.isEnabled()) {
			LogUtil.debug(TAG, "lfHandle:obtainOrCollision:", sf);
		}
		return sf;
	}

	@Override
	public synchronized void closeDevice() {
		if (LogUtil.isEnabled()) {
			LogUtil.debug(TAG, "lfHandle:relinquish");
		}
		// Release happens only when the lock is held here, so closeDevice can be called any number
		// of times.
		if (PowerFunction.Lf.isLockedHere()) {
			PowerFunction.Lf.release();
			if (LogUtil.isEnabled()) {
				LogUtil.debug(TAG, "lfHandle:relinquish:isObtainedHere==true,relinquish");
			}
		} else {
			if (LogUtil.isEnabled()) {
				LogUtil.debug(TAG, "lfHandle:relinquish:isObtainedHere==false,do nothing");
			}
		}

	}

	@Override
	public synchronized boolean isPowered() {
		boolean isObtainedHere = PowerFunction.Lf.isLockedHere();//功能驱动接口在需要判断锁的状态时调用此函数来判断锁的状态
		if (LogUtil.isEnabled()) {
			LogUtil.debug(TAG, "lfHandle:isObtainedHere==", isObtainedHere);
		}
		return isObtainedHere;
	}

	@Override
	public UhfConfig getConfig() {
		return lfHandleAccess;
	}

	/**
	 * Exposes only the mode selection; getCapabilitySelection returns null.
	 */
	UhfConfig lfHandleAccess = new UhfConfig() {
		@Override
		public UhfConfig.UhfModeSelection getModeSelection() {
			return lfBuildModeAccess;
		}

		@Override
		public UhfConfig.UhfCapabilitySelection getCapabilitySelection() {
			return null;
		}
	};

	/**
	 * Each method forwards to BuildModeConfigs.powerModeConfig, so getMode reflects the last saved
	 * value on every call and setMode may throw IOException from save.
	 */
	private final UhfConfig.UhfModeSelection lfBuildModeAccess = new UhfConfig.UhfModeSelection() {
		@Override
		public UhfBuildMode getMode() {
			return BuildModeConfigs.powerModeConfig.load();
		}

		@Override
		public void setMode(UhfBuildMode lfBuildMode) throws IOException {
			BuildModeConfigs.powerModeConfig.save(lfBuildMode);
		}

		@Override
		public boolean isAvailable() {
			return BuildModeConfigs.powerModeConfig.isWritable();
		}

		@Override
		public Set<UhfBuildMode> getModes() {
			return BuildModeConfigs.powerModeConfig.getOptions();
		}
	};

}

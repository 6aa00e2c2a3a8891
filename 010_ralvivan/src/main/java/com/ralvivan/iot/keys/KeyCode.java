/*
 * Maps each logical hardware key to the integer key code it produces on each supported device
 * model, with null where a model lacks the key. getCode picks the column for the model DeviceInfo
 * reports at call time, and isAvailable tests that result for null. findByCode reverses the lookup
 * by scanning the constants.
 */
package com.ralvivan.iot.keys;

import com.ralvivan.iot.support.device.DeviceInfo;

public enum KeyCode {
	/**
	 * Arguments follow the constructor's column order: 308, 907, 917, 908, 927, 907v60, 908v2, the
	 * two S917Os81 columns, S917V3Os90, S917V6UpdateOs90 and S917V9Os10.
	 */
	Scan(221,
			null,
			null,
			224,
			null,
			421,
			421,
			421,
			421,
			null,
			null,
			null
	),
	Scan_Handle(131, 222, 131, 131, 131, null, 422, null, null, null, null, null),

	F1(131, 222, 131, 131, 131, null, null, null, null, 131, 131, 131),

	F2(132, 221, 132, 132, 132, null, null, null, null, 132, 132, 132),

	F3(158, null, null, null, null, null, null, null, null, null, null, null),

	Rfid(222, null, null, null, null, null, null, null, null, null, null, null),

	;
	private final Integer keycode308;
	private final Integer keycode907;
	private final Integer keycode917;
	private final Integer keycode908;
	private final Integer keycode927;
	private final Integer keycode907v60;
	private final Integer keycode908v2;
	private final Integer keycodeS917Os81;
	private final Integer keycodeS917Os81B;
	private final Integer keycodeS917V3Os90;
	private final Integer keycodeS917V6UpdateOs90;
	private final Integer keycodeS917V9Os10;

	private KeyCode(
			Integer keycode308,
			Integer keycode907, Integer keycode917,
			Integer keycode908,
			Integer keycode927,
			Integer keycode907v60,
			Integer keycode908v2,
			Integer keycodeS917Os81Qingdao,
			Integer keycodeS917Os81Qingdao_HaixinDevice,
			Integer keycodeS917V3Os90,
			Integer keycodeS917V6UpdateOs90,
			Integer keycodeS917V9Os10
	) {
		this.keycode308 = keycode308;
		this.keycode907 = keycode907;
		this.keycode917 = keycode917;
		this.keycode908 = keycode908;
		this.keycode927 = keycode927;
		this.keycode907v60 = keycode907v60;
		this.keycode908v2 = keycode908v2;
		this.keycodeS917Os81 = keycodeS917Os81Qingdao;
		this.keycodeS917Os81B = keycodeS917Os81Qingdao_HaixinDevice;
		this.keycodeS917V3Os90 = keycodeS917V3Os90;
		this.keycodeS917V6UpdateOs90 = keycodeS917V6UpdateOs90;
		this.keycodeS917V9Os10 = keycodeS917V9Os10;
	}

	/**
	 * Returns this key's code on the current device model, or null if the model has no such key.
	 */
	public Integer getCode() {
		// The model is read on every call, and several models share one column; for example,
		// Model917A and Model917B both return keycode917.
		switch (DeviceInfo.getInstance().getModel()) {
			case Model308:
				return keycode308;
			case Model907:
				return keycode907;
			case Model917:
			case Model917A:
			case Model917B:
				return keycode917;
			case Model908:
			case Model908A:
				return keycode908;
			case Model927:
				return keycode927;
			case Model907V60:
				return keycode907v60;
			case Model908V2:
				return keycode908v2;
			case S917Os81:
				return keycodeS917Os81;
			case S917Os81B:
				return keycodeS917Os81B;
			case S917V3Os90:
			case S917V3Os90A:
				return keycodeS917V3Os90;
			case S917V6Os90:
				return keycodeS917V6UpdateOs90;
			case S917V9Os10B:
			case S917V9Os10A:
			case S917V9Os10:
				return keycodeS917V9Os10;
			// A model not listed here yields null, so every key reports unavailable on it.
			default:
				return null;
		}
	}

	public boolean isAvailable() {
		return getCode() != null;
	}

	/**
	 * Returns the first available constant, in declaration order, whose code matches, or null if
	 * none does. Codes can repeat: on Model907, Scan_Handle and F1 are both 222, so
	 * findByCode(222) returns Scan_Handle.
	 */
	public static KeyCode findByCode(int keycode) {
		for (KeyCode key : KeyCode.values()) {
			// isAvailable runs first, so the Integer is never null when == unboxes it for the int
			// comparison.
			if (key.isAvailable() && key.getCode() == keycode) {
				return key;
			}
		}
		return null;
	}


}

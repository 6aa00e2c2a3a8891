/*
 * Maps each serial device this board uses to its /dev path; the handles look up their ports here.
 */
package com.ralvivan.iot.support.power.function;

enum TtyPort {

	ttyHSL1("/dev/ttyHSL1"),

	/**
	 * 远距离红外,低频通信端口
	 */
	ttyXRM0_FarIr_Lf("/dev/ttyXRM0"),

	/**
	 * 电子温度计串口
	 */
	ttyXRM1_InfraredThermometer("/dev/ttyXRM1"),

	/**
	 * 卡座口 超高频
	 */
	ttyHSL0_JecketAsUhf("/dev/ttyHSL0"),

	ttyHSL2_Barcode("/dev/ttyHSL2"),

	/**
	 * 超高频
	 */
	ttyHSL3_Fb("/dev/ttyHSL3");

	private final String path;

	public final String getPath() {
		return path;
	}

	private TtyPort(String path) {
		this.path = path;
	}
}

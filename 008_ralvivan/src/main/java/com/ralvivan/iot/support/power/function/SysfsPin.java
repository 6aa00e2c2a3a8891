/*
 * Names each controllable board line as a node under one sysfs directory and switches it by
 * writing true or false to that node through PinControl's SysfsNode. PowerPin builds on these
 * constants and adds the use counting.
 */
package com.ralvivan.iot.support.power.function;

import com.ralvivan.iot.support.control.PinControl;

public enum SysfsPin implements PinControl.Pin {

	gpio_bb2("/sys/devices/soc/soc:xt_dev/", "gpio_bb2"),

	gpio_bb3("/sys/devices/soc/soc:xt_dev/", "gpio_bb3"),

	gpio_fb2("/sys/devices/soc/soc:xt_dev/", "gpio_fb2"),

	gpio_fb3("/sys/devices/soc/soc:xt_dev/", "gpio_fb3"),

	gpio_ir2("/sys/devices/soc/soc:xt_dev/", "gpio_ir2"),

	gpio_ir3("/sys/devices/soc/soc:xt_dev/", "gpio_ir3"),
	ldo_bb_en("/sys/devices/soc/soc:xt_dev/", "ldo_bb_en"),

	ldo_fb_en("/sys/devices/soc/soc:xt_dev/", "ldo_fb_en"),

	ldo_ir_enable("/sys/devices/soc/soc:xt_dev/", "ldo_ir_enable"),

	ldo_uart_en("/sys/devices/soc/soc:xt_dev/", "ldo_uart_en"),

	pwen_6900("/sys/devices/soc/soc:xt_dev/", "pwen_6900"),

	switch_vbat_enable("/sys/devices/soc/soc:xt_dev/", "switch_vbat_enable"),
	rfid_en("/sys/devices/soc/soc:xt_dev/", "rfid_en"),

	uart_sel_en("/sys/devices/soc/soc:xt_dev/", "uart_sel_en"),

	/**
	 * The node name differs from the constant here: scan_trig_xt drives "scan_trig", and scan_in
	 * below drives "scan_in_en".
	 */
	scan_trig_xt("/sys/devices/soc/soc:xt_dev/", "scan_trig"),

	scan_in("/sys/devices/soc/soc:xt_dev/", "scan_in_en");


	private static final String SYSFS_BASE = "/sys/devices/soc/soc:xt_dev/";

	private final String shortName;
	private final PinControl.Pin.SysfsNode sysfsNode;

	SysfsPin(String sysHead, String shortName) {
		this.shortName = shortName;
		// The node, and so getPath(), is built from the directory and the short name.
		// getShortName() also returns that short name for counter and log names.
		this.sysfsNode = PinControl.Pin.SysfsNode.of(sysHead, shortName);
	}

	@Override
	public String getPath() {
		return sysfsNode.getPath();
	}

	public String getShortName() {
		return shortName;
	}

	public void powerOn() {
		sysfsNode.setValue(true);
	}

	public void powerOff() {
		sysfsNode.setValue(false);
	}
}

/*
 * Names the single serial device path and the four routing states of the two uart select pins;
 * applyPlace writes both pins from a chosen state.
 */
package com.ralvivan.iot.support.function.control;

enum SerialPortDevice {

	ttyHSL1("/dev/ttyHSL1");

	private final String path;

	public final String getPath() {
		return path;
	}

	SerialPortDevice(String path) {
		this.path = path;
	}

	// 两位分别对应 xt_uart_a、xt_uart_b 引脚的状态
	public enum TtysWakeState {

		ttysWk0(0, 0),
		ttysWk1(1, 0),
		ttysWk2(0, 1),
		ttysWk3(1, 1),
		;

		private final int bitA;
		private final int bitB;

		TtysWakeState(int bitA, int bitB) {

			// Each bit is restricted to 0 or 1, so isBitA and isBitB map onto exactly two pin
			// levels.
			if (bitA != 0 && bitA != 1) {
				throw new IllegalArgumentException();
			}

			if (bitB != 0 && bitB != 1) {
				throw new IllegalArgumentException();
			}

			this.bitA = bitA;
			this.bitB = bitB;
		}

		public boolean isBitA() {
			return bitA == 1;
		}

		public boolean isBitB() {
			return bitB == 1;
		}
	}

	public void applyPlace(TtysWakeState place) {
		if (place == null)
			throw new IllegalArgumentException();

		XtPin.xt_uart_a.setEnabled(place.isBitA());
		XtPin.xt_uart_b.setEnabled(place.isBitB());
	}

}

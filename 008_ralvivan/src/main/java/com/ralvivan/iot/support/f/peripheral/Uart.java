/*
 * Describes the one UART, whose device path is fixed, and routes its signals to one of four places
 * by driving the two SysfsGpio select lines with that place's flags.
 */
package com.ralvivan.iot.support.f.peripheral;

enum Uart {
    /**
     * The only constant, so every route call drives the same pair of lines.
     */
    ttyHSL1("/dev/ttyHSL1");
    private final String path;

    public final String getPath() {
        return path;
    }

    Uart(String path) {
        this.path = path;
    }


    /**
     * Each place is a pair of 0/1 flags that drive the two UART select lines: Top=(0,0),
     * Bottom=(1,0), Out=(0,1), Inner=(1,1).
     */
    public enum UartPlace {
        Top(0, 0), Bottom(1, 0), Out(0, 1), Inner(1, 1);
        private final int firstFlag;

        UartPlace(int first, int second) {
            // Only 0 and 1 are allowed because each flag is turned into a single GPIO level.
            if (first != 0 && first != 1) throw new IllegalArgumentException();
            if (second != 0 && second != 1) throw new IllegalArgumentException();
            firstFlag = first;
            secondFlag = second;
        }

        private final int secondFlag;

        public boolean isFirstFlagSet() {
            // Flag 1 gives true and 0 gives false, and the constructor allows no other value. So
            // Bottom(1, 0) sets xt_uart_a with true and xt_uart_b with false.
            return firstFlag == 1 ? true : false;
        }

        public boolean isSecondFlagSet() {
            return secondFlag == 1 ? true : false;
        }
    }

    /**
     * Sets the first select line before the second. A null place is rejected before any line
     * changes, so the pins are never left half set.
     */
    public void route(UartPlace place) {
        if (place == null) {
            throw new IllegalArgumentException();
        }
        SysfsGpio.xt_uart_a.set(place.isFirstFlagSet());
        SysfsGpio.xt_uart_b.set(place.isSecondFlagSet());
    }
}

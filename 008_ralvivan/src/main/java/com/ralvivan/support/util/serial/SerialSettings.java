/*
 * Holds three enums that offer one value each, except parity, which offers two. With the null
 * defaults, 8N1 and 8E1 are the only lines a description can state.
 */
package com.ralvivan.support.util.serial;

/**
 * The line format items of a serial port description
 * ({@link com.ralvivan.support.util.SerialPort.Descriptor}). The other holder names of the SDK
 * ({@link SerialParams}, {@link SerialOptions}, {@link SerialFormat}, {@link PortOptions}) extend
 * this class and so name the same items.
 */
public class SerialSettings {

    /**
     * Protected so the alias holders can extend it.
     */
    protected SerialSettings() {
    }

    /** Data bits per character. */
    public enum CharSize {
        CSize8(8);

        private final int bits;

        CharSize(int bits) {
            this.bits = bits;
        }

        public int getBits() {
            return bits;
        }
    }

    /** Parity: {@code Event} is even parity, {@code Non} none. */
    public enum Parity {
        Event, Non
    }

    /** Stop bits per character. */
    public enum StopBits {
        /**
         * The only stop-bit value; getCount returns 1 for it.
         */
        StopBits1(1);

        private final int count;

        StopBits(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }
    }
}

/*
 * Adds a DataBits holder on top of the inherited format items.
 */
package com.ralvivan.support.util.serial;

/**
 * The line format items under this name; see {@link SerialSettings}.
 */
public final class SerialOptions extends SerialSettings {

    private SerialOptions() {
    }

    /** The data bit sizes under the name {@code DataBits}. */
    public static final class DataBits {
        /**
         * The same constant as CharSize.CSize8, so the two compare equal with ==.
         */
        public static final CharSize CSize8 = CharSize.CSize8;

        private DataBits() {
        }
    }
}

/*
 * Adds nothing to SerialSettings; its private constructor blocks instances.
 */
package com.ralvivan.support.util.serial;

/**
 * The line format items under this name; see {@link SerialSettings}.
 */
public final class PortOptions extends SerialSettings {

    private PortOptions() {
    }
}

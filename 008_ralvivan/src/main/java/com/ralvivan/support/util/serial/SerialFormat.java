/*
 * Same format items under another name; never instantiated through its private constructor.
 */
package com.ralvivan.support.util.serial;

/**
 * The line format items under this name; see {@link SerialSettings}.
 */
public final class SerialFormat extends SerialSettings {

    private SerialFormat() {
    }
}

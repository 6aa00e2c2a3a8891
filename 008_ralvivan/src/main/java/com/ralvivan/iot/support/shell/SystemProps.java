/*
 * Each call reads afresh through android.os.SystemProperties. Nothing is cached, so later property
 * changes are seen.
 */
package com.ralvivan.iot.support.shell;

import android.os.SystemProperties;

/**
 * Reads the terminal's system properties.
 */
public final class SystemProps {

    private SystemProps() {
    }

    /** @return the property's value, or "" when it is not set */
    public static String getProperty(String key) {
        return SystemProperties.get(key);
    }
}

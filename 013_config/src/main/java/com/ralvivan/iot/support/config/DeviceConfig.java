/*
 * Holds fixed build settings as public static fields for other code to read.
 */
package com.ralvivan.iot.support.config;

/** Build configuration constants. */
public final class DeviceConfig {
    /**
     * Parsing the string makes this a runtime value rather than a compile-time constant, so the
     * compiler does not inline it into other classes.
     */
    public static final boolean enabled = Boolean.parseBoolean("true");
    public static final String readerClassName = "com.ralvivan.iot.support.rfid.uhf.D2";
    public static final String buildType = "debug";
    public static final int versionCode = 1;
    public static final String versionName = "1.0";
    public static final String label = "lmartin";
}

/*
 * Fixed build settings held in static final fields; enabled is computed by parsing the literal
 * "true" when the class loads, so it is always true.
 */
package com.ralvivan.iot.thermometer.core;

/**
 * 自定义配置
 */
public final class ThermometerConfig {
    public static final boolean enabled = Boolean.parseBoolean("true");
    public static final String packageName = "com.ralvivan.iot.infraredthermometer.modelB";
    public static final String buildType = "debug";
    public static final int versionCode = 1;
    public static final String versionName = "1.0";
    public static final String vendorTag = "devuser";
}

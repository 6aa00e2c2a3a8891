/*
 * Holds fixed build settings as public constants: a debug flag parsed from the literal "true", a
 * package-name string, the build type, the version code and name, and an author tag.
 */
package com.ralvivan.iot.support.config;

public final class SdkConfig {
    public static final boolean debugEnabled = Boolean.parseBoolean("true");
    public static final String openApiPackage = "com.ralvivan.iot.support.rfid.uhf.openapi";
    public static final String buildType = "debug";
    public static final int versionCode = 1;
    public static final String versionName = "1.0";
    public static final String author = "example_dev";
}

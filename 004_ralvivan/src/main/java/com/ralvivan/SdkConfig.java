/*
 * Compile-time constants for the SDK build: an enabled flag parsed from text, a reader class name
 * held as a string, a build mode, and version values.
 */
package com.ralvivan;

public final class SdkConfig {
    public static final boolean enabled = Boolean.parseBoolean("true");
    public static final String readerClassName = "com.ralvivan.iot.support.rfid.uhf.SLR1200";
    public static final String buildMode = "debug";


    public static final String emptyValue = "";
    public static final int versionCode = 1;
    public static final String versionName = "1.0";

    public static final String ownerTag = "sampleuser";

}

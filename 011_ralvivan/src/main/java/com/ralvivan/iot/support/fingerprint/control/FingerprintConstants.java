/*
 * Groups fixed provider and build settings. ENABLED is set by parsing a string when the class
 * loads, so unlike the others it is not a compile-time constant inlined into callers.
 */
package com.ralvivan.iot.support.fingerprint.control;

public final class FingerprintConstants {
    
    public static final boolean ENABLED = Boolean.parseBoolean("true");
    public static final String PROVIDER_ID = "com.ralvivan.iot.support.fingerprint.a360";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String MAINTAINER = "jdoe";
}

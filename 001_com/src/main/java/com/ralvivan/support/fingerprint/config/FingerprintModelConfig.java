/*
 * Compile-time constants for the fingerprint model: build type, debug flag, model package name, a
 * -1 sentinel id, empty text and fixed values.
 */
package com.ralvivan.support.fingerprint.config;

public final class FingerprintModelConfig {
    public final static String buildType = "debug";
    /**
     * Because the value comes from parseBoolean rather than a literal, this is not a compile-time
     * constant, so other classes read it when this class initializes instead of inlining it.
     */
    public final static boolean debugEnabled = Boolean.parseBoolean("true");
    public final static String modelPackageName = "com.ralvivan.support.iot.baselibrary.pkg.function.fingerprintmodelb";
    public final static int invalidId = -1;
    public final static String emptyText = "";
    public final static int magicCode = 7176;
    public final static String author = "jdoe";
}

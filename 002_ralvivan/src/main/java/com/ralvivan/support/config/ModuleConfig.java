/*
 * Holds fixed build settings for the support module: a feature flag, a high-frequency module
 * package name, build mode, and version and build numbers.
 */
package com.ralvivan.support.config;

public final class ModuleConfig {

    /**
     * Parsed at class load rather than written as a literal, so it is not a compile-time constant
     * and other classes read it at run time.
     */
    public static final boolean enabled = Boolean.parseBoolean("true");
    public static final String HIGH_FREQUENCY_MODULE = "com.ralvivan.support.iot.baselibrary.pkg.function.highfrequencymodelb";
    public static final String BUILD_MODE = "debug";

    public static final int FORMAT_VERSION = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String LABEL = "devuser";
    public static final int BUILD_NUMBER = 7176;

}

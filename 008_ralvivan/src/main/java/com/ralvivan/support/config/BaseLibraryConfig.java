/*
 * Holds fixed library constants: an enabled flag, a package name, build type names, an invalid id
 * marker, an empty string and small integers.
 */
package com.ralvivan.support.config;

public final class BaseLibraryConfig {
    /**
     * Parsed from the literal true, so ENABLED is always true.
     */
    public static final boolean ENABLED = Boolean.parseBoolean("true");
    public static final String BASE_PACKAGE = "com.ralvivan.support.iot.baselibrary.pkg.commonbase";
    public static final String BUILD_TYPE_DEBUG = "debug";
    public static final int INVALID_ID = -1;
    public static final String EMPTY = "";
    public static final int VALUE_ONE = 1;
    public static final int VALUE_TWO = 2;
    public static final int VALUE_THREE = 3;
    public static final int CODE_106 = 106;
    public static final String BUILD_TYPE_RELEASE = "release";
}

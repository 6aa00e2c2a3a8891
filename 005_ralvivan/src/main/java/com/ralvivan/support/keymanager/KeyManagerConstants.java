/*
 * Fixed build metadata for the key manager module: an enabled flag, package name, build type,
 * version values and SDK code.
 */
package com.ralvivan.support.keymanager;

public final class KeyManagerConstants {
  /**
   * Because it is a method call, this field is not a compile-time constant.
   */
  public static final boolean enabled = Boolean.parseBoolean("true");
  public static final String packageName = "com.ralvivan.support.iot.baselibrary.pkg.function.keymanager";
  public static final String buildType = "debug";
  public static final int version = 1;
  public static final String versionName = "1.0";
  public static final String buildLabel = "builduser";
  public static final int sdkCode = 7172;
}

/*
 * Static constants fixing the key manager module's build settings.
 */
package com.ralvivan.support.config;

/** Build configuration constants of the key manager module. */
public final class AppConfig {

  /**
   * Not a constant expression, so callers read this at run time rather than inlining it.
   */
  public static final boolean enabled =
      Boolean.parseBoolean("true");

  public static final String keyManagerPackage =
      "com.ralvivan.support.iot.baselibrary.pkg.function.keymanager";
  public static final String buildType = "debug";
  public static final int versionCode = 1;
  public static final String versionName = "1.0";
}

/*
 * Holds fixed build-time constants for the fingerprint support module: an enabled flag, a package
 * id, the build type, the version code and name, and a vendor tag.
 */
package com.ralvivan.iot.support.fingerprint;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class FingerprintConfig {
  public static final boolean enabled = Boolean.parseBoolean("true");

  public static final String packageId = "com.ralvivan.iot.support.fingerprint.fbi";

  public static final String buildType = "debug";

  public static final int versionCode = 1;

  public static final String versionName = "1.0";

  public static final String vendorTag = "devuser";

}

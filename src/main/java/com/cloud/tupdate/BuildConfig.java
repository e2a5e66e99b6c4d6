package com.cloud.tupdate;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.cloud.tupdate";
  public static final String BUILD_TYPE = "release";
  public static final String SDK_CODE = "1200";
  public static final String SDK_VERSION = "1.2.0";
}

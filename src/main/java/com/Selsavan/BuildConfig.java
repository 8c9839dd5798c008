package com.Selsavan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.Selsavan";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "52.4.0";
  public static final int VERSION_CODE = 54;
}

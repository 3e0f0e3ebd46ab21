package com.dorrinor.bellelix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorrinor.bellelix";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "46354634323043";
  public static final int VERSION_CODE = 10418;
  public static final String VERSION_NAME = "1.0.41";
}

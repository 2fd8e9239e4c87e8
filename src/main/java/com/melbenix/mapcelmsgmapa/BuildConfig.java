package com.melbenix.mapcelmsgmapa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melbenix.mapcelmsgmapa";
  public static final String BUILD_TYPE = "release";
  // Fields from default config.
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "1.7.40";
}

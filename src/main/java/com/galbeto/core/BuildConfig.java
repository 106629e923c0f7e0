package com.galbeto.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.galbeto.curvyvibes";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "curvyvibes";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "1.0.16";
}

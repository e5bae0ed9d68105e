package com.galrevex.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String LIBRARY_PACKAGE_NAME = "com.galrevex.sdk";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME= "2.0.8";
  public static final int VERSION_CODE= 12;
}

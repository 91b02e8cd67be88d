package com.telverix.hydra.richnotification;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.telverix.hydra.richnotification";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.9.22-beta09";
  public static final int VERSION_CODE = 1922;
}

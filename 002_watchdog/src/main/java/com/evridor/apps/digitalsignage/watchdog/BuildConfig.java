package com.evridor.apps.digitalsignage.watchdog;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evridor.apps.digitalsignage.watchdog";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2";
  public static final String MAIN_APP_PACKAGE_NAME = "com.evridor.apps.digitalsignage";
  public static final int VERSION_CODE = 3;
}

package com.dortarix.staging;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dortarix.staging";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "handheld";
  public static final int VERSION_CODE = 1120810892;
  public static final String VERSION_NAME = "1.12.8";
  public static final String APPSERVER_URL = "https://appstore.example/api/appstore/v1/appdl/";
  public static final String BUILD_SHA = "8033447";
  public static final String BASE_APPLICATION_ID = "com.dortarix.staging";
  public static final boolean IS_RELEASE_BUILD = true;
}

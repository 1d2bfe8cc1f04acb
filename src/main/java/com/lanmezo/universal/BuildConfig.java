package com.lanmezo.universal;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanmezo.universal";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 4010100;
  public static final String VERSION_NAME = "4.1.1";
  public static final String BUILD_DATE = "2019-07-11 08:05:08 UTC";
  public static final String GIT_SHA = "f904fc8e";
  public static final boolean VERSION_SNAPSHOT = false;
  public static final int VERSION_MAJOR = 4;
  public static final int VERSION_MINOR = 1;
  public static final int VERSION_PATCH = 1;
  public static final int VERSION_BUILD = 0;
}

package com.tormelor.omniboard.lck1203.forSmartPhone;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.tormelor.omniboard.lck1203.forSmartPhone";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "2.0.6";
}

package com.talrivel.video;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talrivel.video";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "jamApp";
  public static final int VERSION_CODE = 30001967;
  public static final String VERSION_NAME = "2.2.0";
}

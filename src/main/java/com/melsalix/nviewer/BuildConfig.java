package com.melsalix.nviewer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.nviewer.sequrinet";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sequrinet";
  public static final int VERSION_CODE = 944;
  public static final String VERSION_NAME = "1.8.8";
}

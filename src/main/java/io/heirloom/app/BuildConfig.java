package io.heirloom.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "io.heirloom.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1224;
  public static final String VERSION_NAME = "1.6.9";
  public static final boolean FAST_LOGIN = true;
  public static final String PLATFORM_URI = "https://api.platform.example";

  public static final boolean SHOW_SHARING = true;
  public static final boolean SHOW_CONVERSATIONS = true;

  public static final boolean SHOW_FEEDBACK_NAV_DRAWER_ITEM = true;
}

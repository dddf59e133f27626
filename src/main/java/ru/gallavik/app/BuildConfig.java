package ru.gallavik.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.0";
  public static final String RM_API_BASE_URL = "https://api.vendor.example";
  public static final int VERSION_CODE = 2;
  public static final String APPLICATION_ID = "ru.gallavik.app";
}

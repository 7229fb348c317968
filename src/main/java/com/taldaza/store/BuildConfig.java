package com.taldaza.store;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String API_BASE = "https://store-site.example/wp-json/storeapi/v1/";
  public static final String VERSION_NAME = "1.0.11";
  public static final int VERSION_CODE = 11;
  public static final String APPLICATION_ID = "com.taldaza.store";
  public static final String BUILD_TYPE = "release";
  public static final String SITE_URL = "https://store-site.example/";
}

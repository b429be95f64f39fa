package com.fendador.runscribe;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fendador.runscribe";
  public static final String BUILD_TYPE = "release";
  public static final String RUNSCRIBE_API_URL = "https://api.example";

  public static final String VERSION_NAME = "2.4.7";
  public static final String BASE_URL = "https://dashboard.example";
  public static final int VERSION_CODE = 315;
}

package com.mirotix.elearning;

public final class BuildConfig {
  public static final String SERVER_BASE_URL = "https://server.example/app";
  public static final String API_BASE_URL = "https://server.example/app/api/v1/";
  public static final int MAX_UPLOAD_MB = 300;
  // Maximum length of a single voice message, in seconds.
  public static final int VOICE_MAX_SECONDS = 600;
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.mirotix.elearning";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.0.7";
  public static final int VERSION_CODE = 17;
}

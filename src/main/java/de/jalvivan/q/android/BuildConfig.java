package de.jalvivan.q.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.jalvivan.q.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3000301;
  public static final String VERSION_NAME = "3.0.3-1";
  public static final String buildDate = "30/08/2023";
}

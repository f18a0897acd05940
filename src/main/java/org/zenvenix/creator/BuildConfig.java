package org.zenvenix.creator;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.zenvenix.creator";
  public static final String BUILD_TYPE = "release";
}

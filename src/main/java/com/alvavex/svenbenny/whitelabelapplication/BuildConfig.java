package com.alvavex.svenbenny.whitelabelapplication;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alvavex.internal";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "google";
  public static final int VERSION_CODE = 2242;
  public static final String VERSION_NAME = "4.4";
  public static final String MANIFEST_GIT_SHA = "217b1c9";
  public static final String SVENBENNY_VERSION = "8.3.8";
  public static final boolean PLOT_PROJECTS_ENABLED = false;
}

package com.altero.pugpig.products.lib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.altero.pugpig.products.lib";
  public static final String BUILD_TYPE = "release";
  public static final int PP_VERSION_CODE = 1633358783;
  public static final String PP_VERSION_NAME = "2.13.16 (7ccad652)";
  public static final Boolean STRICT_MODE = false;
  public static final String PPFM_MAJOR_VERSION = "2.13.16";
  public static final String PPFM_GIT_HASH = "7ccad652";
  public static final String KG_VERSION_NAME = "3.0.0";
  public static final String KG_GIT_HASH = "bd90e46";
}

package com.pelnenix.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelnenix.player";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tv";
  public static final int VERSION_CODE = 133;
  public static final String VERSION_NAME = "1.0.0-app4";
  public static final String OFFICE_PRIMARY = "https://office.vendor.example";
  public static final String OFFICE_SECONDARY = "";
  public static final String FLEET_SIGNER_SHA256 = "ffb4aee2db5bb07a4c7e254da1f8f4b7fe794761690c613e586a70597ebfe18d";
  public static final String SURFACE = "tv";
}

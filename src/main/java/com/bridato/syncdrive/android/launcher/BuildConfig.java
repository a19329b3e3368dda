package com.bridato.syncdrive.android.launcher;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bridato.syncdrive.android.launcher";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionNoff";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "20.1.0.3-2";
  // Fields from product flavor: production
  public static final String FLAVOR_client = "production";
  // Fields from product flavor: noff
  public static final String FLAVOR_offers = "noff";
}

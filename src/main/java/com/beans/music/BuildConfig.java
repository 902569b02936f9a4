package com.beans.music;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tuoz1.music";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "phone";
  public static final int VERSION_CODE = 56;
  public static final String VERSION_NAME = "0.10.10";
  public static final String PLAYBACK_SERVICE = "com.beans.music.player.PlaybackService";
  public static final String UPDATE_CHANNEL = "phone";
  public static final String UPDATE_MANIFEST_URL = "https://updates.example:8443/version.json";
  public static final boolean IS_CAR = false;
}

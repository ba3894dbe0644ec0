package org.cocos2dx.wordsoup;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "org.cocos2dx.wordsoup";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10443262;
  public static final String VERSION_NAME = "1.443.26";
}

package com.tallaro.mall;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.tallaro.mall";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String OAK = "YOUR_OAK_PLACEHOLDER";
    public static final String UTSVersion = "32303941314437";
    public static final int VERSION_CODE = 30152;
    public static final String VERSION_NAME = "3.01.52";
}

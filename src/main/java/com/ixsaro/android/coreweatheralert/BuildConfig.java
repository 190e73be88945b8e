package com.ixsaro.android.coreweatheralert;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "Simple";
    public final static String APPLICATION_ID = "com.ixsaro.android.simpleweatheralert";
    public final static int VERSION_CODE = -1;
    public final static String VERSION_NAME = "";
}

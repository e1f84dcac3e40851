package com.drabefen.app;

/**
 * Constantes gerados em tempo de build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.drabefen.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.1.0";

    public static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    public static final String GOOGLE_REDIRECT_SCHEME =
        "com.googleusercontent.apps.YOUR_GOOGLE_CLIENT_ID";
}

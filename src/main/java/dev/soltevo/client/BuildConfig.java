package dev.soltevo.client;

public final class BuildConfig {
    public static final String APPLICATION_ID = "dev.soltevo.client";
    public static final String VERSION_NAME = "0.1.66";
    public static final int VERSION_CODE = 66;
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String RENDERER = "auto";
}

package com.brarerio.claudereader;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.motionmogul.pocketcrew";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.1.483";
    public static final int VERSION_CODE = 483;
    public static final String DISTRIBUTION_CHANNEL = "website";
    public static final String UPDATE_CATALOG = "https://updates.example/versions/android-website.json";
    public static final String UPDATE_KEY_ID = "pocketcrew-2026";
    public static final String UPDATE_PUBLIC_KEY = "MCowBQYDK2VwAyEAwYNzX8AYUP7Lc/8dqdNUqrCZOLeaAFlLBHBRsx/Wjuc=";
}

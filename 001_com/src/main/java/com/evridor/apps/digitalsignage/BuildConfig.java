package com.evridor.apps.digitalsignage;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.evridor.apps.digitalsignage";
    public static final String AUTHORITY_PACKAGE = "com.evridor.apps.digitalsignage.provider";
    public static final String BUILD_TYPE = "release";
    public static final String DS_API_HOST = "https://signage-api.example";
    public static final String DS_SERVER_HOST = "https://signage.example";
    public static final String VERSION_NAME = "4.4.0";
    public static final String WATCHDOG_PACKAGE_NAME = "com.evridor.apps.digitalsignage.watchdog";
    public static final boolean WEBVIEW_DEBUG_ENABLED = false;
    public static final boolean DEBUG = false;
    public static final boolean LED_CONTROL_ENABLED = true;
    public static final boolean DEVICE_KEY_DISPLAY_ENABLED = false;
    public static final boolean AMAZON_DECODER_FIX_ENABLED = false;
    public static final int VERSION_CODE = 85;
}

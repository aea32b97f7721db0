package it.vodafone.reteunica;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "it.vodafone.reteunica";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "production";
    public static final int VERSION_CODE = 40203;
    public static final String VERSION_NAME = "4.2.3";
    // Fields from product flavor: production
    public static final String JSON_TOKEN_TEST_URL = "http://backend.example/api/";
    public static final String JSON_TOKEN_TEST_URL_HTTPS = "https://secure.backend.example/api/";
    public static final String JSON_TEST_URL = "https://secure.backend.example/api/";
}

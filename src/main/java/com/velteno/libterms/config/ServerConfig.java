/*
 * Holds constants for the terms configuration server and builds the version string sent with each
 * request. getCombinedSDKAndAPIString joins the SDK version string and the API version string into
 * one lowercase, comma-separated value. The class only has a private constructor, so it is used
 * through its static members.
 */
package com.velteno.libterms.config;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Defines properties of the configuration server (endpoint, call parameters, versions).
 */
public final class ServerConfig
{
    // Endpoint, URL-encoded
    public static final String ENDPOINT                                 = "http%3A%2F%2Fconfig.example";

    // Android
    public static final String PLATFORM                                 = "Android";
    public static final String ENDPOINT_FALLBACK                        = "http://config.example";
    /**
     * First path segment that the Restlet controller appends to the endpoint, ahead of the request
     * parameters.
     */
    public static final String TERMS_CONFIG_PATH                        = "getLatest";

    public static final Integer GLOBAL_MINIMUM_AGE                      = 13;

    // Default wait time in seconds
    public static final Integer GLOBAL_DEFAULT_WAIT_TIME_SECONDS        = Integer.valueOf((int) TimeUnit.MINUTES.toSeconds(10));

    // Versioning
    public static final String SDK_BUILD_NUMBER                         = "498";
    public static final String SDK_VERSION                              = "2.10";

    public static final String TERMS_API_NAME                           = "TermsAPI";
    public static final String TERMS_API_VERSION                        = "1.3";

    // VERSION INTERCHANGE FORMAT - please keep it up-to-date!
    private static String getSdkVersionString() { return String.format("terms-%s-%s", SDK_VERSION, SDK_BUILD_NUMBER); }
    /**
     * Both version helpers are private; callers get them only through getCombinedSDKAndAPIString.
     */
    private static String getApiVersionString() { return String.format("%s-%s", TERMS_API_NAME, TERMS_API_VERSION); }

    private ServerConfig()
    {
    }

    public static String getCombinedSDKAndAPIString()
    {
        final String sdkVersionString = getSdkVersionString();
        final String apiVersionString = getApiVersionString();
        final String delimiter = ",";
        // Worked example: SDK 2.10, build 498 and TermsAPI 1.3 give "terms-2.10-498,termsapi-1.3".
        // Locale.ENGLISH keeps the lowercasing the same on devices whose locale has different case
        // rules.
        return sdkVersionString.toLowerCase(Locale.ENGLISH) + delimiter + apiVersionString.toLowerCase(Locale.ENGLISH);
    }

}

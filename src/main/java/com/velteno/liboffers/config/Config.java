/*
 * Holds the SDK's fixed server addresses, charset and version constants, and builds the version
 * tags from them; the class cannot be instantiated and exposes only static members.
 */
package com.velteno.liboffers.config;

/**
 * Configuration parameters for the SDK
 *
 */
public class Config {

    /**
     * Kept percent-encoded, unlike the plain-text fallback address on the next line.
     */
    public static final String OFFERS_SERVER = "http%3A%2F%2Fapi.sdkvendor.example";
    public static final String OFFERS_SERVER_FALLBACK = "http://api.sdkvendor.example";
	public static final String CONVERSION_SERVER = "http://tracker.sdkvendor.example/tracker/";
	
    public static final String DEFAULT_CHARSET = "UTF-8";			
    public static final String OFFERS_API_VERSION = "2.0";				
    public static final String SDK_VERSION = "2.10";
    public static final String SDK_BUILD_NUMBER = "498";
    private static final String TARGET_NAME = "offers";
	private static final String OFFERS_API_NAME = "offersapi";

    private Config()
    {
        // Hide constructor
    }

    /**
     * Joins the target name, SDK version and build number with hyphens; with the current constants
     * the result is "offers-2.10-498".
     */
    public static String getSDKString()
    {
        StringBuilder versionBuilder = new StringBuilder();
        versionBuilder.append(Config.TARGET_NAME);
        versionBuilder.append("-");
        versionBuilder.append(Config.SDK_VERSION);
        versionBuilder.append("-");
        versionBuilder.append(Config.SDK_BUILD_NUMBER);
        
        return versionBuilder.toString();
    }
    
    /**
     * Builds the API tag in the same hyphenated form, giving "offersapi-2.0" with the current
     * constants.
     */
    private static String getOffersAPIString()
    {
    	StringBuilder builder = new StringBuilder();
    	builder.append(Config.OFFERS_API_NAME);
    	builder.append("-");
    	builder.append(Config.OFFERS_API_VERSION);
    	
    	return builder.toString();
    }

    /**
     * Joins the SDK tag and the API tag with a comma, giving "offers-2.10-498,offersapi-2.0".
     * Lowercasing does nothing to the current constants but keeps the output lowercase if they
     * change.
     */
    public static String getCombinedSDKAndAPIString() {
    	String sdkVersionString = getSDKString();
    	String apiVersionString = getOffersAPIString();

    	StringBuilder builder = new StringBuilder();
    	builder.append(sdkVersionString.toLowerCase());
        builder.append(",");
        builder.append(apiVersionString.toLowerCase());

        return builder.toString();
    }

}

/*
 * Stores one country-code string in a private SharedPreferences file and reads it back. Both
 * directions log and swallow any Throwable, so callers never receive an exception from either
 * method.
 */
package com.velteno.liboffers.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    private static final String SHARED_PREFERENCES_KEY_COUNTRY_CODE = "countryCode";
    private static final String SHARED_PREFERENCES_NAME = "OfferDownloadController";
    private static final String DEFAULT_COUNTRY_CODE_UNKNOWN = "unknown";

    // Suppress default constructor for noninstantiability
    private SharedPreferencesUtils() {
    }

    public static String countryCodeFromPreferences(Context context) {
        // This default is returned unchanged when the key is absent or anything throws. For
        // example, a null context fails inside the try and ends here as "unknown".
        String countryCode = DEFAULT_COUNTRY_CODE_UNKNOWN;

        try {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

            if (sharedPref.contains(SHARED_PREFERENCES_KEY_COUNTRY_CODE)) {
                // contains has just confirmed the key, so the stored value is returned rather than
                // the null default.
                countryCode = sharedPref.getString(SHARED_PREFERENCES_KEY_COUNTRY_CODE, null);
            }
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error when trying to retrieve the country code from the shared preferences: " + t);
        }

        return countryCode;
    }

    public static void setCountryCodeInPreferences(String countryCode, Context context) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            sharedPrefEditor.putString(SHARED_PREFERENCES_KEY_COUNTRY_CODE, countryCode);

            // Written asynchronously
            sharedPrefEditor.apply();
        } catch (Throwable t) {
            // apply writes to disk later, so a failed disk write does not surface here. Only
            // errors from obtaining or editing the preferences reach this log.
            OffersLog.e("Offers", "Error when trying to store the country code in the shared preferences: " + t);
        }
    }
}

/*
 * Collects the values sent with an offer data request: API and SDK versions, screen bounds, the
 * app's name and version, device information, user ID, country and language codes, and a store
 * name. The full constructor reads them from the context, config and preferences. The no-argument
 * constructor leaves every field except apiVersion null for package code to fill in.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.SharedPreferencesUtils;

import java.util.Locale;

public final class OfferDataRequestParameters {
    public String apiVersion = Config.OFFERS_API_VERSION;
    public String baseUrl;
    public String sdk;
    public String screenSize;
    public String bundleId;
    public String bundleVersion;
    public String uname;
    public String userId;
    public String countryCode;
    public String languageCode;
    public String storeType;

    OfferDataRequestParameters() {
    }

    public OfferDataRequestParameters(Context context, String baseUrl, OfferSession.StoreType storeType, String userId) {
        this.baseUrl = baseUrl;
        sdk = Config.SDK_VERSION;
        screenSize = DeviceUtils.screenBoundsString(context);
        bundleId = DeviceUtils.getApplicationName(context);
        bundleVersion = DeviceUtils.getApplicationVersion(context);
        uname = DeviceUtils.deviceInformation();
        this.userId = userId;
        countryCode = SharedPreferencesUtils.countryCodeFromPreferences(context);
        // The language comes from the default locale at construction time, not from stored
        // preferences.
        languageCode = Locale.getDefault().getLanguage();
        setStoreType(storeType);
    }

    void setStoreType(OfferSession.StoreType storeType) {
        // A null storeType throws NullPointerException from the switch, and an unlisted value
        // throws IllegalStateException; both reach the download controller's catch and are
        // reported as failures.
        switch(storeType) {
            case STORE_TYPE_AMAZON:
                this.storeType = "amazon"; break;
            case STORE_TYPE_GOOGLE_PLAY:
                this.storeType = "googleplay"; break;
            case STORE_TYPE_SAMSUNG:
                this.storeType = "samsung"; break;
            default:
                throw new IllegalStateException("Unrecognised store type");
        }

    }
}

/*
 * Gathers the values sent with a terms configuration request: endpoint, app name, SDK/API version
 * string, country, accepted version, age at acceptance, pre-COPPA flag, compliance level and
 * language. The public constructor fills these from the Android context, the caller's arguments
 * and stored shared data, using defaults where nothing is stored. The fields stay public and
 * mutable. The Restlet controller reads them to build the URL path and the accept-language header.
 */
package com.velteno.libterms.http;

import android.content.Context;

import com.velteno.libterms.Terms;
import com.velteno.libterms.config.ServerConfig;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.utils.DeviceUtils;
import com.velteno.libterms.utils.LocalisationResourceUtils;

public final class TermsConfigurationRequestParameters
{
    public final String platform;
    public String endpoint;
    public String appId;

    public String countryCode;
    public String complianceLevelString;

    public Integer ageWhenAccepted;
    public Integer currentVersion;

    public String sdkVersion;
    public Boolean preCOPPA;

    // Sent as the HTTP accept-language header
    public String acceptLanguage;

    /**
     * Sets only the platform and leaves every other field null until the caller fills it.
     */
    TermsConfigurationRequestParameters()
    {
        platform = ServerConfig.PLATFORM;
    }

    public TermsConfigurationRequestParameters(final Context context, final SharedData sharedData, final String customEndpoint, final boolean preCOPPA, final Terms.TermsComplianceLevel complianceLevel)
    {
        this();
        // The endpoint is used exactly as passed; no ServerConfig endpoint constant is applied
        // here.
        this.endpoint = customEndpoint;
        this.sdkVersion = ServerConfig.getCombinedSDKAndAPIString();
        this.appId = DeviceUtils.getApplicationName(context);
        this.preCOPPA = preCOPPA;
        this.acceptLanguage = LocalisationResourceUtils.languageCodeFromLocalisationFiles(context, sharedData.getResourcePackageNameOrDefault());
        setComplianceLevel(complianceLevel);
        applySharedData(sharedData);
    }

    void setComplianceLevel(final Terms.TermsComplianceLevel complianceLevel)
    {
        // Maps each level to the string sent as the last URL segment. A null level throws
        // NullPointerException at the switch, before the default branch is reached.
        switch (complianceLevel) {
            case TERMS_COMPLIANCE_LEVEL_AGE_GATED:
                this.complianceLevelString = "ageGated";
                break;

            case TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE:
                this.complianceLevelString = "ageSensitive";
                break;

            case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT:
                this.complianceLevelString = "fullyCompliant";
                break;

            default:
                throw new IllegalStateException("Invalid compliance level");
        }
    }

    void applySharedData(final SharedData sharedData)
    {
        final String storedCountryCode = sharedData.getCountryCode();
        // These defaults keep the later toString and addSegment calls non-null. With nothing
        // stored, the request carries country "unknown", version 0 and age 0.
        countryCode = (storedCountryCode == null) ? "unknown" : storedCountryCode;

        final Integer storedVersionUserAccepted = sharedData.getVersionUserAccepted();
        currentVersion = (storedVersionUserAccepted == null) ? Integer.valueOf(0) : storedVersionUserAccepted;

        final Integer storedAgeOfUserOnAccept = sharedData.getAgeOfUserOnAccept();
        ageWhenAccepted = (storedAgeOfUserOnAccept == null) ? Integer.valueOf(0) : storedAgeOfUserOnAccept;
    }
}

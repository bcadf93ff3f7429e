/*
 * Builds ACTION_VIEW intents for the terms of service, privacy policy and EULA, each from the URL
 * in the config when one is present and otherwise from a string resource looked up by name at
 * runtime.
 */
package com.velteno.libterms.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.velteno.libterms.model.TermsConfig;

/**
 * View intents for the three documents: the config's URL, else the velteno_...Url string of the
 * resource package.
 */
public final class TermsTextIntentProvider {

    private final TermsConfig termsConfig;
    private final Context context;
    /**
     * Package whose resources hold the fallback strings; it is passed to getIdentifier and need
     * not be the package of context.
     */
    private final String resourcePackageName;

    public TermsTextIntentProvider(TermsConfig termsConfig, Context context, String resourcePackageName) {
        this.termsConfig = termsConfig;
        this.context = context;
        this.resourcePackageName = resourcePackageName;
    }

    public Intent intentForTermsOfService() {
        return intentForUrl(termsConfig == null ? null : termsConfig.getTermsUrl(), "velteno_termsUrl");
    }

    public Intent intentForPrivacyPolicy() {
        return intentForUrl(termsConfig == null ? null : termsConfig.getPrivacyPolicyUrl(), "velteno_privacyPolicyUrl");
    }

    public Intent intentForEndUserLicenseAgreement() {
        return intentForUrl(termsConfig == null ? null : termsConfig.getEulaUrl(), "velteno_eulaUrl");
    }

    private Intent intentForUrl(String configUrl, String defaultUrlResourceName) {
        String url = configUrl;
        // isEmpty covers both a null and an empty URL, and a null termsConfig also arrives here as
        // null, so any of these falls through to the resource string.
        if (TextUtils.isEmpty(url)) {
            int resourceId = context.getResources().getIdentifier(defaultUrlResourceName, "string", resourcePackageName);
            url = context.getString(resourceId);
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}

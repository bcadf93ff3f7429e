package com.velteno.libterms;

import android.content.Intent;

/**
 * This interface contains the public APIs for the Terms library.
 */
public interface Terms {
    /**
     * Controls how the terms and conditions are handled.
     */
    enum TermsComplianceLevel {
        /**
         * Terms acceptance without an age gate.
         */
        TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT,

        /**
         * The user's age on acceptance decides whether the age verification criteria are met.
         */
        TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE,

        /**
         * The user has to pass an age gate.
         */
        TERMS_COMPLIANCE_LEVEL_AGE_GATED
    }

    /**
     * Returns a new intent for launching the Terms dialog.
     */
    Intent intentForTermsDialogActivity();

    /**
     * Pass back an intent to display the Terms of Service.
     */
    Intent intentForTermsOfService();

    /**
     * Pass back an intent to display the Privacy Policy.
     */
    Intent intentForPrivacyPolicy();

    /**
     * Pass back an intent to display the EULA.
     */
    Intent intentForEndUserLicenseAgreement();

    /**
     * Returns a string to use as the title for a button that shows the TOS.
     */
    String textForTermsOfServiceButton();

    /**
     * Returns a string to use as the title for a button that shows the PP.
     */
    String textForPrivacyPolicyButton();

    /**
     * Returns a string to use as the title for a button that shows the EULA.
     */
    String textForEndUserLicenseAgreementButton();
}

/*
 * Checks the config's country code against a fixed list of countries.
 */
package com.velteno.libterms.legal;

import com.velteno.libterms.model.TermsConfig;

public final class RealNameSensitivityImpl implements RealNameSensitivity {

    private static final String[] REAL_NAME_SENSITIVE_COUNTRIES = {"CN", "KR"};

    @Override
    public boolean isUserInACountryThatIsRealNameSensitive(TermsConfig termsConfig) {
        // A missing config or country code counts as not sensitive.
        if (termsConfig == null || termsConfig.getCountryCode() == null) {
            return false;
        }
        for (String country : REAL_NAME_SENSITIVE_COUNTRIES) {
            // Case is ignored, so "cn" matches "CN".
            if (country.equalsIgnoreCase(termsConfig.getCountryCode())) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Contract for deciding from a TermsConfig whether the player's country requires real-name
 * verification.
 */
package com.velteno.libterms.legal;

import com.velteno.libterms.model.TermsConfig;

public interface RealNameSensitivity {
    /**
     * True when the config's country is one where games must verify a player's real name.
     */
    boolean isUserInACountryThatIsRealNameSensitive(TermsConfig termsConfig);
}

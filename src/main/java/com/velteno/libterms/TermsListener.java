/*
 * Receives the outcome of the terms and age checks: the dialog is needed, the age criteria are
 * met, or they are not. Separately, it is told that the player's country is real-name sensitive.
 */
package com.velteno.libterms;

/**
 * Told by TermsImpl what the game has to do about the terms and the player's age.
 */
public interface TermsListener {
    /**
     * The terms dialog has to be shown (see Terms.intentForTermsDialogActivity).
     */
    void ageVerificationPendingDialogDisplay();

    void ageVerificationCriteriaMet();

    void ageVerificationCriteriaNotMet();

    /**
     * The player is in a country where games must verify a player's real name. Delivered on the
     * main thread.
     */
    void countryIsRealNameSensitive();
}

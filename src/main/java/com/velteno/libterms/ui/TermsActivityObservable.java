/*
 * Process-wide, eagerly created observable that announces terms were accepted and keeps a
 * separately stored acceptance age; observers get only the enum value, so a caller sets the age
 * before notifyEvent.
 */
package com.velteno.libterms.ui;

import java.util.Observable;

/**
 * Tells observers (TermsImpl) that the terms dialog was accepted, and with which age.
 */
public final class TermsActivityObservable extends Observable {

    public enum Events {
        DIALOG_ACCEPT_WAS_PRESSED
    }

    private static final TermsActivityObservable instance = new TermsActivityObservable();

    private Integer ageOnAcceptance;

    private TermsActivityObservable() {
    }

    public static TermsActivityObservable getInstance() {
        return instance;
    }

    public synchronized void setAgeOnAcceptance(Integer ageOnAcceptance) {
        this.ageOnAcceptance = ageOnAcceptance;
    }

    public synchronized Integer getAgeOnAcceptance() {
        return ageOnAcceptance;
    }

    public void notifyEvent(Events event) {
        // notifyObservers does nothing unless the changed flag is set, and it clears the flag
        // again, so every call needs its own setChanged.
        setChanged();
        notifyObservers(event);
    }
}

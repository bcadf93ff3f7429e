/*
 * Process-wide, eagerly created observable that announces a finished terms config download; the
 * success flag is kept separately under the instance lock, because observers receive only the enum
 * value.
 */
package com.velteno.libterms.ui;

import java.util.Observable;

/**
 * Tells observers (the terms dialog) that a terms config download has finished.
 */
public final class TermsObservable extends Observable {

    public enum Events {
        TERMS_DOWNLOAD_FINISHED
    }

    private static final TermsObservable instance = new TermsObservable();

    private boolean downloadWasSuccessful = false;

    private TermsObservable() {
    }

    public static TermsObservable getInstance() {
        return instance;
    }

    public synchronized void setDownloadWasSuccessful(boolean downloadWasSuccessful) {
        this.downloadWasSuccessful = downloadWasSuccessful;
    }

    public void notifyEvent(Events event) {
        // Set on every call because notifyObservers clears the changed flag.
        setChanged();
        notifyObservers(event);
    }
}

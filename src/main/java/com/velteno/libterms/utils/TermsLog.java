/*
 * Static forwarders: each level passes tag and message unchanged to the matching android.util.Log
 * call, and publicAPI logs at info level like i, so its messages differ only in where they are
 * called.
 */
package com.velteno.libterms.utils;

import android.util.Log;

/**
 * Logging for the Terms SDK over android.util.Log.
 */
public final class TermsLog {

    private TermsLog() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Messages meant for the game's developers.
     */
    public static void publicAPI(String tag, String message) {
        Log.i(tag, message);
    }
}

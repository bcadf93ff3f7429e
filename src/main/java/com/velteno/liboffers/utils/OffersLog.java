/*
 * Thin static wrappers over android.util.Log that the SDK logs through. Each call chooses its tag
 * and level, and the extra boolean flags decide whether a debug line is written at all.
 */
package com.velteno.liboffers.utils;

import android.util.Log;

/**
 * Logging for the Offers SDK over android.util.Log. The overloads with a flag log only when the
 * flag is set, so a class can switch its own noisy debug output on and off.
 */
public final class OffersLog {

    private OffersLog() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Nothing is logged when enabled is false.
     */
    public static void d(String tag, String message, boolean enabled) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    /**
     * As d(tag, message, enabled), naming the calling thread when withThread is set.
     */
    public static void d(String tag, String message, boolean enabled, boolean withThread) {
        // The message, including the thread name, is built before the flag is checked, so that
        // work happens even when nothing is logged.
        d(tag, withThread ? message + " [thread " + Thread.currentThread().getName() + "]" : message, enabled);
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
        // Logged at info level, the same as i.
        Log.i(tag, message);
    }
}

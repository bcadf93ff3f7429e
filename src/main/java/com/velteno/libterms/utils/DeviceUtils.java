/*
 * Static helper that reads the app's package name from the given Context.
 */
package com.velteno.libterms.utils;

import android.content.Context;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * The package name, sent to the config server as the app id.
     */
    public static String getApplicationName(Context context) {
        return context.getPackageName();
    }
}

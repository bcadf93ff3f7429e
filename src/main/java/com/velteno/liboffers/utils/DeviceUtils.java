/*
 * Static helpers that read the device, the screen and the installed app from Android's Context,
 * Resources and Build. The screen size is read once into a shared cache that
 * clearScreenBoundsCache empties. screenBoundsString and the scale-factor helpers work from that
 * rectangle or from the display density.
 */
package com.velteno.liboffers.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Device, screen and application facts used by the requests, the telemetry and the GUI.
 */
public final class DeviceUtils {

    /**
     * Screen bounds in pixels, kept until clearScreenBoundsCache (the screen changes size on a
     * configuration change).
     */
    private static RectF screenBoundsCache;

    private DeviceUtils() {
    }

    /**
     * The whole screen in pixels, from (0, 0) to (width, height); the GUI treats y as growing
     * upward from the bottom edge.
     */
    public static synchronized RectF screenbounds(Context context) {
        // Synchronized, so two first callers never both fill the cache. The cache is shared by
        // every Context passed in, so the first caller's metrics serve all callers.
        if (screenBoundsCache == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            screenBoundsCache = new RectF(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        // A copy is returned, so a caller that changes its RectF cannot alter the cache.
        return new RectF(screenBoundsCache);
    }

    public static synchronized void clearScreenBoundsCache() {
        screenBoundsCache = null;
    }

    /**
     * For example "1080x1920".
     */
    public static String screenBoundsString(Context context) {
        RectF bounds = screenbounds(context);
        // The int casts cut fractional sizes toward zero.
        return (int) bounds.width() + "x" + (int) bounds.height();
    }

    /**
     * The package name, which the servers take as the app's id.
     */
    public static String getApplicationName(Context context) {
        return context.getPackageName();
    }

    public static String getApplicationVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            OffersLog.e("Offers", "Failed to read the application version: " + e);
            return null;
        }
    }

    /**
     * For example "Google Pixel 8 (Android 15)".
     */
    public static String deviceInformation() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
    }

    public static boolean isRunningOnTabletDevice(Context context) {
        // The mask keeps only the size bits of screenLayout. Large and xlarge screens count as
        // tablets; undefined, small and normal do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * True from xhdpi up, where the themes' "@2x" images are used.
     */
    public static boolean isRetinaDisplay(Context context) {
        return contentScaleFactor(context) >= 2.0f;
    }

    public static float contentScaleFactor(Context context) {
        // For example 1.0 on an mdpi screen and 3.0 on an xxhdpi screen.
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The screen's size against the reference screen the GUI's speeds were tuned on: a 320x480
     * phone or a 768x1024 tablet, turned to the screen's orientation.
     */
    public static PointF nominalScreenSizeScaleFactorsComparedToiOS(RectF screenBounds, boolean tablet) {
        float shortSide = tablet ? 768f : 320f;
        float longSide = tablet ? 1024f : 480f;
        // A square screen counts as portrait.
        boolean landscape = screenBounds.width() > screenBounds.height();
        // Example: a 1080x1920 phone gives (1080/320, 1920/480) = (3.375, 4.0), and the same phone
        // turned to 1920x1080 gives (4.0, 3.375). A 1536x2048 tablet gives (2.0, 2.0).
        return new PointF(screenBounds.width() / (landscape ? longSide : shortSide),
                screenBounds.height() / (landscape ? shortSide : longSide));
    }
}

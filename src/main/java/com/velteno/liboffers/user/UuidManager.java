/*
 * Provides the install's persistent random identifier and the device's advertising identifier. The
 * random id lives in a private preferences file and is created by the first getUuid call. The
 * advertising id is asked of Google Play services on every call and is never stored. The Context
 * comes from AndroidAnnotations root-context injection.
 */
package com.velteno.liboffers.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.velteno.liboffers.utils.OffersLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * The ids this install is known by: its own random id, and the device's advertising id where
 * Google Play services provides one.
 */
@EBean
public class UuidManager {
    private static final String LOG_TAG = "UuidManager";
    private static final String SHARED_PREFERENCES_NAME = "OffersUser";
    private static final String SHARED_PREFERENCES_KEY_UUID = "uuid";

    @RootContext
    Context context;

    /**
     * Made on first use and kept in the shared preferences, so it stays the same for the install.
     */
    public String getUuid() {
        // The lock is on the class rather than the instance because each lookup may come through a
        // new instance. Without it, two threads could both find no id and store different ones.
        synchronized (UuidManager.class) {
            SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            String uuid = sharedPref.getString(SHARED_PREFERENCES_KEY_UUID, null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                // commit writes synchronously, so the id is on disk before it is returned.
                sharedPref.edit().putString(SHARED_PREFERENCES_KEY_UUID, uuid).commit();
            }
            return uuid;
        }
    }

    /**
     * Blocks, so it must not run on the main thread. Null when no advertising id is available.
     */
    public String advertisingIdentifier() {
        try {
            // Calls into Google Play services each time; nothing is cached here.
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Throwable t) {
            OffersLog.d(LOG_TAG, "Advertising id not available: " + t);
            return null;
        }
    }
}

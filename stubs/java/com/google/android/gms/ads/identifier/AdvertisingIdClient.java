/*
 * Stand-in for com.google.android.gms.ads.identifier.AdvertisingIdClient of Google Play services,
 * which is not served here. The real client asks Google Play services on the device for the
 * advertising id; no device here has them, so it answers as such a device does: with no id.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    /**
     * Always throws IOException, never returning an Info, unlike the real client, which asks
     * Google Play services for the id.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services is not available on this device");
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}

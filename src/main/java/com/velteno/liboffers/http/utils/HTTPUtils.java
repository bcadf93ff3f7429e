/*
 * Static helpers for reading HTTP header values; the private constructor stops instances.
 */
package com.velteno.liboffers.http.utils;

import java.util.concurrent.TimeUnit;

public final class HTTPUtils {

    private HTTPUtils() {
    }

    /**
     * The max-age of a Cache-Control header value in milliseconds, for example
     * "public, max-age=600" gives 600000. Throws when the value has no max-age.
     */
    public static Long extractCacheExpiryTimeFromCacheControlHeader(String headerValue) {
        if (headerValue == null) {
            throw new IllegalArgumentException("No Cache-Control header");
        }
        // Directives are split on commas and each on its first "=" only; names match
        // case-insensitively and the first max-age wins, e.g. "no-cache, MAX-AGE = 60" gives
        // 60000.
        for (String directive : headerValue.split(",")) {
            String[] nameAndValue = directive.trim().split("=", 2);
            if (nameAndValue.length == 2 && nameAndValue[0].trim().equalsIgnoreCase("max-age")) {
                // A value that is not a whole number makes parseLong throw NumberFormatException,
                // itself an IllegalArgumentException; toMillis saturates at Long.MAX_VALUE rather
                // than overflowing.
                return TimeUnit.SECONDS.toMillis(Long.parseLong(nameAndValue[1].trim()));
            }
        }
        throw new IllegalArgumentException("No max-age in Cache-Control header: " + headerValue);
    }
}

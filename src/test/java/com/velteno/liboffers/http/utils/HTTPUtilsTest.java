/*
 * Checks that the max-age directive of a Cache-Control header is found regardless of case and
 * converted to milliseconds (5 s becomes 5000). A header with no max-age and a non-numeric max-age
 * raise different exceptions.
 */
package com.velteno.liboffers.http.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class HTTPUtilsTest {
    @Test
    public void maxAgeIsReadInAnyCaseAndAHeaderWithoutAUsableOneThrows() {
        assertEquals(5000L, (long) HTTPUtils.extractCacheExpiryTimeFromCacheControlHeader("public, MAX-AGE=5, must-revalidate"));
        assertThrows(IllegalArgumentException.class, () -> HTTPUtils.extractCacheExpiryTimeFromCacheControlHeader("no-cache"));
        assertThrows(NumberFormatException.class, () -> HTTPUtils.extractCacheExpiryTimeFromCacheControlHeader("max-age=soon"));
    }
}

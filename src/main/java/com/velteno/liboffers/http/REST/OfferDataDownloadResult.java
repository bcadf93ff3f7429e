/*
 * Immutable pair of a parsed feed container and its cache lifetime, in the milliseconds that
 * HTTPUtils.extractCacheExpiryTimeFromCacheControlHeader produces.
 */
package com.velteno.liboffers.http.REST;

import com.velteno.liboffers.model.OfferDataContainer;

/**
 * A downloaded feed and how long it may be cached, in milliseconds.
 */
public class OfferDataDownloadResult {

    private final OfferDataContainer offerDataContainer;
    /**
     * Boxed, so callers must handle a null value.
     */
    private final Long cacheExpiryTime;

    public OfferDataDownloadResult(OfferDataContainer offerDataContainer, Long cacheExpiryTime) {
        this.offerDataContainer = offerDataContainer;
        this.cacheExpiryTime = cacheExpiryTime;
    }

    public OfferDataContainer getOfferDataContainer() {
        return offerDataContainer;
    }

    public Long getCacheExpiryTime() {
        return cacheExpiryTime;
    }
}

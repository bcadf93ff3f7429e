/*
 * A single blocking download of the feed together with its cache lifetime.
 */
package com.velteno.liboffers.http.REST;

/**
 * The offers feed's REST call.
 */
public interface OfferDataRESTService {
    OfferDataDownloadResult downloadOfferData();
}

/*
 * Declares an asynchronous offer data download that reports back through a listener, either with
 * the data and its cache expiry time or with a failure reason.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.OfferData;

public interface OfferDataDownloadController {

    public static interface OfferDataDownloadControllerListener {
        void offerDataDownloaded(OfferData data, Long cacheExpiryTime);
        void offerDataDownloadFailed(String reason);
    }

    void downloadOfferData(String baseUrl, OfferSession.StoreType storeType, OfferDataDownloadControllerListener listener);
}

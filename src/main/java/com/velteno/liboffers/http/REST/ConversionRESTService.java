/*
 * Raw calls under ConversionController; they return their results directly instead of filling a
 * container.
 */
package com.velteno.liboffers.http.REST;

import com.velteno.liboffers.model.ConversionResponse;

/**
 * The conversion tracker's REST calls.
 */
public interface ConversionRESTService {
    void initialiseWithURL(String targetURL);

    ConversionResponse startEvent(String trackingId, String targetBundleId);

    String storeEvent(String trackingId, String sourceBundleId, String targetBundleId, String imageName, String splitGroup, String affiliateRedirectUrl);
}

/*
 * Implemented by whatever records GUI telemetry. The GUI hands it each offer with free-form event
 * data when that offer is released, closed or activated.
 */
package com.velteno.liboffers.partnerapi;

import com.velteno.liboffers.model.Offer;

import java.util.Map;

/**
 * Receives the offer events the GUI reports for telemetry. Its parameters are Maps, so that a
 * session which is also the GUI's OfferGuiSession tells a release for telemetry apart from the
 * same release reported for the session.
 */
public interface OfferGuiTelemetryHandler {
    void offerWasReleasedWithData(Offer offer, Map<String, Object> customData);

    void offerWasClosedWithData(Offer offer, Map<String, Object> customData);

    void offerWasActivatedWithData(Offer offer, Map<String, Object> customData);
}

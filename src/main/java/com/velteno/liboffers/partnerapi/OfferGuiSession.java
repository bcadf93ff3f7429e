/*
 * Implemented by the session for the offers GUI to query. When the GUI asks for the next offer, or
 * whether a given count of offers is ready, it passes the ids of the offers already on screen. It
 * reports releases and activations back with free-form custom data.
 */
package com.velteno.liboffers.partnerapi;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the offers GUI asks of the session: offer data, which offers to show next, and what to do
 * when an offer is released or activated.
 */
public interface OfferGuiSession {
    boolean offerDataAvailable();

    int remainingNewOffersToDisplay();

    boolean hasOfferBeenDisplayed(String offerId);

    Offer nextOfferDataFromListUsingFilter(ArrayList<String> offersOnScreenIds);

    boolean areOffersWithCountReadyInOrder(Integer count, ArrayList<String> offersOnScreenIds);

    OfferConfig getOfferConfig();

    void activateOfferWithData(Offer offer, HashMap<String, Object> customData);

    void offerWasReleasedWithData(Offer offer, HashMap<String, Object> customData);
}

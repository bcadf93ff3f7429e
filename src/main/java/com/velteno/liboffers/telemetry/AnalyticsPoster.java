/*
 * Contract for the session's telemetry sink, one method per event kind. Offer and interstitial
 * events carry the offer and a map of extra data. Embed events carry only a URL or a game id, or
 * nothing for the social networks. Session start takes string values only, the purchase conversion
 * takes data without an offer, and the advertising-id event takes no arguments. flushEvents sends
 * whatever the implementation has held back so far.
 */
package com.velteno.liboffers.telemetry;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.HashMap;

/**
 * Where the session's telemetry goes: offer, interstitial, embed, session, conversion and
 * advertising-ID events.
 */
public interface AnalyticsPoster {
    boolean isActivatedByOfferConfig(OfferConfig offerConfig);

    // Offer
    void logDisplayEventForOffer(Offer offer, HashMap<String, Object> data);
    void logReleaseEventForOffer(Offer offer, HashMap<String, Object> data);
    void logCloseEventForOffer(Offer offer, HashMap<String, Object> data);
    void logActivateEventForOffer(Offer offer, HashMap<String, Object> data);
    void logAppstoreOpenEventForOffer(Offer offer, HashMap<String, Object> data);
    void logWebpageOpenEventForOffer(Offer offer, HashMap<String, Object> data);

    // Interstitial
    void logInterstitialOpenEventForOffer(Offer offer, HashMap<String, Object> data);
    void logInterstitialCloseEventForOffer(Offer offer, HashMap<String, Object> data);
    void logInterstitialClickThruEventForOffer(Offer offer, HashMap<String, Object> data);

    // Embed
    void logEmbedCloseForUrl(String url);
    void logEmbedOpenForUrl(String url);
    void logEmbedActivateForGameId(String gameId);
    void logEmbedActivateForUrl(String url);
    void logEmbedActivateForFacebook();
    void logEmbedActivateForTwitter();

    // Session
    void logSessionStartEventWithData(HashMap<String, String> result);

    // Conversion
    void logPurchaseConversionEventWithData(HashMap<String, Object> data);

    void logAdvertisingIdAvailabilityEvent();

    /**
     * Sends the events held back so far.
     */
    void flushEvents();
}

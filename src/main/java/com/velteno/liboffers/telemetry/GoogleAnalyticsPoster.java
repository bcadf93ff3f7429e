/*
 * Sends offer, interstitial, embed, conversion and advertising-ID-availability telemetry to Google
 * Analytics as app-view hits, event hits, or both. init reads the two stream switches from
 * OfferConfig, builds one Tracker for the configured account and stamps it with app name, version,
 * SDK and web-app version dimensions. init must run with at least one stream enabled before any
 * log or flush call, since tracker and googleAnalytics stay null otherwise. Each public log method
 * checks its input and passes to a private synchronized helper. That helper sets the tracker's
 * screen name, sends the enabled hit kinds and clears the screen name again. Embed activation
 * calls depend on the URL saved by the last embed open or close.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.user.UuidManager;
import com.velteno.liboffers.utils.DeviceUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Instances come from the subclass GoogleAnalyticsPoster_, which injects uuidManager and moves
 * logAdvertisingIdAvailabilityEvent onto a background thread.
 */
@EBean
public class GoogleAnalyticsPoster implements AnalyticsPoster {

    /**
     * Slot numbers for Google Analytics custom dimensions. init writes slots 1, 2, 4 and 14 onto
     * the tracker as "&cd<n>" parameters so later hits carry them; slots 2 and 14 are written only
     * when a value exists. The hit builders fill the remaining slots on each hit.
     */
    private static final int GAE_CUSTOM_PROPERTY_INDEX_APPNAME = 1;
    private static final int GAE_CUSTOM_PROPERTY_INDEX_APPVERSION = 2;
    private static final int GAE_CUSTOM_PROPERTY_INDEX_SDK = 4;
    private static final int GAE_CUSTOM_PROPERTY_INDEX_SPLITGROUP = 6;
    private static final int GAE_CUSTOM_PROPERTY_INDEX_DISPLAYIMAGE = 7;
    private static final int GAE_CUSTOM_PROPERTY_INDEX_DISPLAYINDEX = 8;
    private static final int GAE_CUSTOM_PROPERTY_INDEX_OFFERNAME = 9;
    private static final int GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE = 10;
    private static final int GAE_CUSTOM_PROPERTY_INDEX_CATEGORY = 11;
    private static final int GAE_CUSTOM_PROPERTY_INDEX_SOURCEAPPID = 12;
    private static final int GAE_CUSTOM_PROPERTY_INDEX_ADVERTISINGID_AVAILABLE = 13;
    private static final int GAE_CUSTOM_PROPERTY_INDEX_WEBAPPVERSION = 14;

    @Bean
    UuidManager uuidManager;

    GoogleAnalytics googleAnalytics;
    private Tracker tracker;
    /**
     * Stream switches copied from OfferConfig by init. Each log helper checks them separately, so
     * one call sends zero, one or two hits.
     */
    private boolean doEvents = false;
    private boolean doPageViews = false;
    /**
     * URL from the most recent embed open or close. The embed activation methods report against it
     * and throw IllegalStateException while it is unset; nothing clears it.
     */
    private String lastUsedEmbedUrl = null;


    /**
     * offerConfig must be non-null. googleAnalytics is dereferenced only when at least one stream
     * is enabled.
     */
    public void init(OfferConfig offerConfig, Context context, GoogleAnalytics googleAnalytics) {

        doEvents = offerConfig.telemetryStreamsGoogleEventsEnabled();
        doPageViews = offerConfig.telemetryStreamsGooglePageViewsEnabled();

        // If we're doing neither, don't do anything.
        if (!(doPageViews || doEvents)) {
            // Returning here leaves tracker and googleAnalytics null, so the log and flush methods
            // must not be called on a poster whose config enables neither stream.
            return;
        }

        this.googleAnalytics = googleAnalytics;
        googleAnalytics.setLocalDispatchPeriod(10); //dispatch buffered hits automatically every 10 seconds, if dispatchLocalHits is called also all buffered hits get sent directly

        // Ensure we've been configured with an account
        if (offerConfig.getGoogleAccount() == null || offerConfig.getGoogleAccount().isEmpty()) {
            // When this throws, the dispatch period and the googleAnalytics field are already set,
            // but tracker stays null.
            throw new IllegalStateException("No google account set in OfferConfig");
        }

        // Note that at this point we're not checking with GAE that the account is valid, we're just assuming that it is.
        tracker = googleAnalytics.newTracker(offerConfig.getGoogleAccount());
        // A null or zero throttle keeps the tracker's default sample rate; any other value, e.g.
        // 25, is passed unchanged to setSampleRate.
        if (offerConfig.getTelemetryThrottle() != null && offerConfig.getTelemetryThrottle() != 0) {
            tracker.setSampleRate(offerConfig.getTelemetryThrottle());
        }

        // By default, use the application name as the app id.
        String appName = DeviceUtils.getApplicationName(context);
        // The app id keeps the device-reported application name even when a game name overrides
        // the app name below. logOfferPurchaseConversionEventWithData reads it back through "&aid"
        // as the conversion target id.
        tracker.setAppId(appName);

        // Override the application name with the full game name if it has been set in the offer config.
        if (offerConfig.getGameName() != null && offerConfig.getGameName().length() > 0) {
            appName = offerConfig.getGameName();
        }

        // Application name and version.
        tracker.setAppName(appName);
        // Custom dimension 1 is the application name.
        tracker.set("&cd" + GAE_CUSTOM_PROPERTY_INDEX_APPNAME, appName);
        // Application version.
        String versionName = DeviceUtils.getApplicationVersion(context);
        // Without a version name, neither dimension 2 nor the tracker's app version is set.
        if (versionName != null) {
            // Custom dimension 2 is the application version in here.
            tracker.set("&cd" + GAE_CUSTOM_PROPERTY_INDEX_APPVERSION, versionName);
            tracker.setAppVersion(versionName);
        }
        // Custom dimension 4 is the Offers SDK version.
        tracker.set("&cd" + GAE_CUSTOM_PROPERTY_INDEX_SDK, Config.getSDKString());

        // If we have been passed a webapp version, let's set that as well.
        if (offerConfig.getWebAppVersion() != null && offerConfig.getWebAppVersion().length() > 0) {
            // Called with webapp version specified, set it.
            tracker.set("&cd" + GAE_CUSTOM_PROPERTY_INDEX_WEBAPPVERSION, offerConfig.getWebAppVersion());
        }

        // Set up advertising id.
        tracker.enableAdvertisingIdCollection(true);
    }

    /**
     * Applies the same test init uses for its early return. It reads only the given config and
     * leaves this poster's fields untouched, because the locals shadow them.
     */
    @Override
    public boolean isActivatedByOfferConfig(OfferConfig offerConfig) {
        boolean doEvents = offerConfig.telemetryStreamsGoogleEventsEnabled();
        boolean doPageviews = offerConfig.telemetryStreamsGooglePageViewsEnabled();
        return (doEvents || doPageviews);
    }

    /**
     * Logs an event for an offer.
     */

    private synchronized void logEventForOffer(final Offer offer, HashMap<String, Object> dict, final String eventType, final String category) {

        // Argument sanitising.
        if (offer == null) throw new IllegalArgumentException("Null offer");
        // Like the offer check above, each of these throws IllegalArgumentException before the
        // tracker is touched, so a rejected call sends nothing.
        if (dict == null) throw new IllegalArgumentException("Null data");
        if (eventType == null || eventType.isEmpty()) throw new IllegalArgumentException("Invalid event " + eventType);
        if (category == null || category.isEmpty()) throw new IllegalArgumentException("Invalid category " + category);

        // Get index and icon index; both default to 0 when absent from the data.
        int index = 0;
        // Values are unboxed from Integer. A key mapped to null throws NullPointerException, and a
        // value of any other type throws ClassCastException.
        if (dict.containsKey("index")) {
            index = (Integer) dict.get("index");
        }
        // The zero-based index is reported one-based: index 2 gives finalIndex 3. That number
        // appears in the screen name, the display-index dimension and the event value.
        int finalIndex = index + 1;

        int iconIndex = 0;
        if (dict.containsKey("iconIndex")) {
            iconIndex = (Integer) dict.get("iconIndex");
        }

        String offerName = "unknown";
        if (offer.getName() != null) {
            offerName = offer.getName();
        }

        // iconIndex, defaulting to 0, picks the image name through the offer.
        String imageName = offer.offerImageName(iconIndex);

        // Generate the artificial screen name fields to group GA data.
        String screenName = "/" + category + "/" + eventType + "/" + offerName + "/" + imageName + "/" + finalIndex + "/" + offer.getSplitGroup();
        // With category "offer", eventType "display", name "Foo" and index 2, the screen name is
        // "/offer/display/Foo/<image>/3/<splitGroup>". These segments are not URL-encoded, unlike
        // the embed path.
        tracker.setScreenName(screenName);

        // Both hit kinds carry the same six per-offer dimensions, and the tracker attaches the
        // screen name set above to each hit.
        if (doPageViews) {
            tracker.send(new HitBuilders.AppViewBuilder()
                            .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, category)
                            .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, eventType)
                            .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_OFFERNAME, offerName)
                            .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_DISPLAYIMAGE, imageName)
                            .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_DISPLAYINDEX, Integer.toString(finalIndex))
                            .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_SPLITGROUP, offer.getSplitGroup())
                            .build()
            );
        }
        // Events use the category as category, the event type as action, the offer name as label
        // and finalIndex as value.
        if (doEvents) {
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(eventType)
                            .setLabel(offerName)
                            .setValue(finalIndex)
                            .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, category)
                            .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, eventType)
                            .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_OFFERNAME, offerName)
                            .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_DISPLAYIMAGE, imageName)
                            .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_DISPLAYINDEX, Integer.toString(finalIndex))
                            .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_SPLITGROUP, offer.getSplitGroup())
                            .build()
            );
        }

        // Clearing the screen name while still holding the lock keeps it off later hits sent
        // through this shared tracker.
        tracker.setScreenName(null);
    }

    /**
     * action and embedSourceId must be non-empty; destinationId may be null.
     */
    private synchronized void logEventForEmbed(String action, String destinationId, String embedSourceId) {

        // Argument sanitising.
        if (action == null || action.isEmpty()) throw new IllegalArgumentException("Invalid action parameter " + action);
        if (embedSourceId == null || embedSourceId.isEmpty()) throw new IllegalArgumentException("Invalid embedSourceId parameter " + embedSourceId);

        String encodedEmbedSource;
        String encodedDestination = null;

        try {
            encodedEmbedSource = URLEncoder.encode(embedSourceId, "UTF-8");
            if (destinationId != null) {
                encodedDestination = URLEncoder.encode(destinationId, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // Fall back to the unencoded values.
            encodedEmbedSource = embedSourceId;
            encodedDestination = destinationId;
        }

        String screenName;
        // A null or empty destination gives a three-segment path, e.g. "/embed/open/<source>".
        // Otherwise the destination sits between the action and the source.
        if (encodedDestination != null && !encodedDestination.isEmpty()) {
            screenName = "/embed/" + action + "/" + encodedDestination + "/" + encodedEmbedSource;
        } else {
            screenName = "/embed/" + action + "/" + encodedEmbedSource;
        }

        tracker.setScreenName(screenName);

        // App views carry only the category and action dimensions. Source and destination reach
        // them only through the screen name.
        if (doPageViews) {
            tracker.send(new HitBuilders.AppViewBuilder()
                            .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, "embed")
                            .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, action)
                            .build()
            );
        }

        if (doEvents) {

            // Label is the destination string if we have one.
            // Otherwise, it's the source.
            String label = embedSourceId;
            // The label takes the raw destination or source, not the encoded form used in the
            // screen name.
            if (encodedDestination != null && !encodedDestination.isEmpty()) {
                label = destinationId;
            }

            // Embed events always send value 0.
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("embed")
                            .setAction(action)
                            .setLabel(label)
                            .setValue(0)
                            .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, "embed")
                            .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, action)
                            .build()
            );
        }

        tracker.setScreenName(null);
    }

    /**
     * dict needs a non-empty String under "sourceId"; "splitGroup" and "imageName" are optional.
     */
    private synchronized void logOfferPurchaseConversionEventWithData(HashMap<String, Object> dict) {

        // Check that we have a dictionary for mandatory data.
        if (dict == null) throw new IllegalArgumentException("No data for conversion event");

        // Get the app id, which doubles as the target id.
        String targetId = tracker.get("&aid");

        // Get the sourceId from the dictionary.
        String sourceId = null;
        if (dict.containsKey("sourceId")) {
            sourceId = (String)dict.get("sourceId");
        }

        // Sanity-check the source and target ids.
        if (sourceId == null || sourceId.isEmpty()) throw new IllegalArgumentException("No source ID");
        // targetId is the app id that init set from the device application name, not any game-name
        // override.
        if (targetId == null || targetId.isEmpty()) throw new IllegalArgumentException("No target ID");

        // Check optional (but very preferable) parameters.
        String splitGroup = null;
        String imageName = null;

        // Either optional key fills the other with "unknown", so both end up set unless a key maps
        // to null. For example, splitGroup "B" alone gives
        // "/offer/conversion/<source>/<target>/unknown/B".
        if (dict.containsKey("splitGroup")) {
            splitGroup = (String) dict.get("splitGroup");
            imageName = "unknown";
        }

        if (dict.containsKey("imageName")) {
            imageName = (String) dict.get("imageName");
            if (splitGroup == null) {
                splitGroup = "unknown";
            }
        }

        String screenName = "/offer/conversion/" + sourceId + "/" + targetId;
        // The suffix is added only when both values are non-null, image name first and then split
        // group.
        if (splitGroup != null && imageName != null) {
            screenName = screenName + "/" + imageName + "/" + splitGroup;
        }

        tracker.setScreenName(screenName);

        // The image and split-group dimensions are set only when non-null, so an absent value
        // sends no dimension instead of a null one.
        if (doPageViews) {
            HitBuilders.AppViewBuilder viewBuilder = new HitBuilders.AppViewBuilder();
            viewBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, "offer");
            viewBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, "conversion");
            viewBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_SOURCEAPPID, sourceId);

            if (imageName != null) {
                viewBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_DISPLAYIMAGE, imageName);
            }

            if (splitGroup != null) {
                viewBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_SPLITGROUP, splitGroup);
            }

            tracker.send(viewBuilder.build());
        }

        if (doEvents) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setCategory("offer");
            eventBuilder.setAction("conversion");
            eventBuilder.setLabel(sourceId);
            // Conversion events are labelled with the source id and send value 0.
            eventBuilder.setValue(0);

            eventBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_CATEGORY, "offer");
            eventBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_EVENTTYPE, "conversion");
            eventBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_SOURCEAPPID, sourceId);

            if (imageName != null) {
                eventBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_DISPLAYIMAGE, imageName);
            }

            if (splitGroup != null) {
                eventBuilder.setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_SPLITGROUP, splitGroup);
            }

            tracker.send(eventBuilder.build());
        }

        // As in the other helpers, the screen name is cleared before the lock is released.
        tracker.setScreenName(null);

    }


    // Offer
    @Override public void logDisplayEventForOffer(Offer offer, HashMap<String, Object> data) { logEventForOffer(offer, data, "display", "offer"); }
    /**
     * Each offer and interstitial wrapper passes a fixed event type and category. "close" is used
     * under both categories, so the category keeps those events apart.
     */
    @Override public void logReleaseEventForOffer(Offer offer, HashMap<String, Object> data) { logEventForOffer(offer, data, "release", "offer"); }
    @Override public void logCloseEventForOffer(Offer offer, HashMap<String, Object> data) { logEventForOffer(offer, data, "close", "offer"); }
    @Override public void logActivateEventForOffer(Offer offer, HashMap<String, Object> data) { logEventForOffer(offer, data, "activate", "offer"); }
    @Override public void logAppstoreOpenEventForOffer(Offer offer, HashMap<String, Object> data) { logEventForOffer(offer, data, "appstoreopen", "offer"); }
    @Override public void logWebpageOpenEventForOffer(Offer offer, HashMap<String, Object> data) { logEventForOffer(offer, data, "webpageopen", "offer"); }

    // Interstitial
    @Override public void logInterstitialOpenEventForOffer(Offer offer, HashMap<String, Object> data) { logEventForOffer(offer, data, "open", "interstitial"); }
    @Override public void logInterstitialCloseEventForOffer(Offer offer, HashMap<String, Object> data) { logEventForOffer(offer, data, "close", "interstitial"); }
    @Override public void logInterstitialClickThruEventForOffer(Offer offer, HashMap<String, Object> data) { logEventForOffer(offer, data, "clickthru", "interstitial"); }

    // Embed
    @Override public void logEmbedCloseForUrl(String url) {
        if (url == null || url.isEmpty()) throw new IllegalArgumentException("null url param");
        // The URL is saved so later activation calls report against the page that was last opened
        // or closed.
        lastUsedEmbedUrl = url;
        logEventForEmbed("close", null, url);
    }

    @Override public void logEmbedOpenForUrl(String url) {
        if (url == null || url.isEmpty()) throw new IllegalArgumentException("null url param");
        lastUsedEmbedUrl = url;
        logEventForEmbed("open", null, url);
    }

    @Override public void logEmbedActivateForGameId(String gameId)
    {
        if (gameId == null || gameId.isEmpty()) throw new IllegalArgumentException("null gameId param");
        // Activation requires a prior open or close. The game id becomes the destination and the
        // saved URL the source, e.g. "/embed/activatestore/<gameId>/<encoded url>".
        if (lastUsedEmbedUrl == null || lastUsedEmbedUrl.isEmpty()) throw new IllegalStateException("no saved lastUsedEmbedUrl");
        logEventForEmbed("activatestore", gameId, lastUsedEmbedUrl);
    }

    @Override public void logEmbedActivateForUrl(String url) {
        if (url == null || url.isEmpty()) throw new IllegalArgumentException("null url param");
        if (lastUsedEmbedUrl == null || lastUsedEmbedUrl.isEmpty()) throw new IllegalStateException("no saved lastUsedEmbedUrl");
        // The activated URL becomes the destination, and the event label is that raw URL.
        logEventForEmbed("activateurl", url, lastUsedEmbedUrl);
    }

    @Override public void logEmbedActivateForFacebook() {
        if (lastUsedEmbedUrl == null || lastUsedEmbedUrl.isEmpty()) throw new IllegalStateException("no saved lastUsedEmbedUrl");
        // Social activations have no destination, so the screen name is "/embed/<action>/<encoded
        // last URL>" and the label is the raw last URL.
        logEventForEmbed("activatefacebook", null, lastUsedEmbedUrl);
    }

    @Override public void logEmbedActivateForTwitter() {
        if (lastUsedEmbedUrl == null || lastUsedEmbedUrl.isEmpty()) throw new IllegalStateException("no saved lastUsedEmbedUrl");
        logEventForEmbed("activatetwitter", null, lastUsedEmbedUrl);
    }

    // Session
    @Override public void logSessionStartEventWithData(HashMap<String, String> result) { } // Not implemented

    // Conversion
    @Override public void logPurchaseConversionEventWithData(HashMap<String, Object> data) { logOfferPurchaseConversionEventWithData(data);}

    /**
     * Logs advertising ID availability event. This doesn't get the actual ID on the main thread, it just logs whether it's available.
     */
    @Override
    @Background
    public void logAdvertisingIdAvailabilityEvent() {

        // Only whether an ID exists is sent, never the ID itself. The generated subclass runs this
        // on a background thread; like the other log methods it holds this poster's lock while
        // the tracker carries its screen name, but not while the ID is looked up.
        String advertId = uuidManager.advertisingIdentifier();
        // Only nullness counts here, so an empty string still reports "true".
        boolean advertIdAvailable = advertId != null;

        synchronized (this) {
            tracker.setScreenName("/user/availability/advertisingid/" + advertIdAvailable);

            if (doPageViews) {
                tracker.send(new HitBuilders.AppViewBuilder()
                                .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_ADVERTISINGID_AVAILABLE, Boolean.toString(advertIdAvailable))
                                .build()
                );
            }
            if (doEvents) {
                tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("user")
                                .setAction("availability")
                                .setLabel("advertisingid")
                                .setValue(0)
                                .setCustomDimension(GAE_CUSTOM_PROPERTY_INDEX_ADVERTISINGID_AVAILABLE, Boolean.toString(advertIdAvailable))
                                .build()
                );
            }

            tracker.setScreenName(null);
        }
    }

    @Override
    public void flushEvents() {
        // This works only after init has passed its early return, since googleAnalytics is null
        // until then.
        googleAnalytics.dispatchLocalHits();
    }
}

/*
 * Keeps one game's offer session. The constructor reads the offer data from a file cache or asks
 * the download controller for it, and either path ends in offerDataUpdated. That method stores the
 * country code, starts telemetry and conversion tracking, hands the config to the GUI controller
 * and queues the image downloads. The GUI controller then calls back through the OfferGuiSession
 * and telemetry interfaces to pick offers, record displays and open destinations. Image and
 * conversion results from background threads are posted to the main handler rather than applied
 * where they arrive, and analyticsPoster and conversionController stay null unless the config
 * turns them on.
 */
package com.velteno.liboffers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.http.ConversionControllerImpl;
import com.velteno.liboffers.http.OfferDataDownloadController;
import com.velteno.liboffers.http.OfferDataDownloadControllerImpl_;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.model.OfferImageData;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.session.OfferGUIController;
import com.velteno.liboffers.session.OfferGUIControllerDelegate;
import com.velteno.liboffers.telemetry.GoogleAnalyticsPoster_;
import com.velteno.liboffers.user.UuidManager;
import com.velteno.liboffers.user.UuidManager_;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.SharedPreferencesUtils;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.androidannotations.api.BackgroundExecutor;

/**
 * A game's offers session. Created with the game's store, it loads the offer data (from the file
 * cache until it expires, else from the offers server), fetches the offer images, starts telemetry
 * and conversion tracking as the offer config asks, and shows the offers GUI over an activity on
 * request. The game keeps the session for as long as it shows offers and hands on its activity's
 * lifecycle calls.
 */
public class OfferSession implements OfferGuiSession, OfferGuiTelemetryHandler, OfferGUIControllerDelegate,
        OfferDataDownloadController.OfferDataDownloadControllerListener {

    private static final String LOG_TAG = "Offers";
    private static final String CACHE_FILE_NAME = "offerdata.cache";
    private static final String SHARED_PREFERENCES_NAME = "OfferSession";
    private static final String SHARED_PREFERENCES_KEY_DISPLAYED_OFFERS = "displayedOffers";
    /**
     * Used when the config gives no limit, or a limit of zero or less.
     */
    private static final int DEFAULT_MAX_CONCURRENT_IMAGE_DOWNLOADS = 2;
    /**
     * Conversion posts run one after another, since they share one conversion controller.
     */
    private static final String CONVERSION_SERIAL = "conversion";

    public enum StoreType {
        STORE_TYPE_GOOGLE_PLAY,
        STORE_TYPE_AMAZON,
        STORE_TYPE_SAMSUNG
    }

    public enum OffersCorner {
        OFFERS_CORNER_TOP_LEFT,
        OFFERS_CORNER_TOP_RIGHT,
        OFFERS_CORNER_BOTTOM_LEFT,
        OFFERS_CORNER_BOTTOM_RIGHT
    }

    /**
     * Frames of a 60 Hz display per GUI update.
     */
    public enum OffersFrameInterval {
        /**
         * By the doc above, 1 means an update on every frame, 60 per second at 60 Hz, and 2 means
         * an update every second frame, 30 per second.
         */
        OFFERS_FRAME_INTERVAL_LOW(1),
        OFFERS_FRAME_INTERVAL_HIGH(2);

        private final int value;

        OffersFrameInterval(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum OffersUpdateMethod {
        TIMER,
        LINKED_TO_DRAW
    }

    private final Context context;
    private final Handler mainHandler;
    private final OfferGUIController offerGUIController;
    private final UuidManager uuidManager;
    /**
     * Shared by the completely random and weighted random rotations.
     */
    private final Random random = new Random();

    /**
     * Set on the main thread once the data has been read from the cache or downloaded.
     */
    private OfferData offerData;
    /**
     * When the offer data expires, in milliseconds since the epoch.
     */
    private long offerDataExpiryTime;
    /**
     * The offer last returned by nextOfferDataFromListUsingFilter; round robin starts its search
     * after this offer's place in the list.
     */
    private Offer lastOfferGiven;
    /**
     * Set only when the offer config activates telemetry.
     */
    private GoogleAnalyticsPoster_ analyticsPoster;
    /**
     * Set only when the offer config enables the conversion stream.
     */
    private ConversionControllerImpl conversionController;

    public OfferSession(Context context, StoreType storeType) {
        // Only the application context is kept, so the session does not hold the activity it was
        // created from. The main handler is where background results are posted.
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(this.context.getMainLooper());
        this.offerGUIController = new OfferGUIController(this);
        this.uuidManager = UuidManager_.getInstance_(this.context);

        // On the cache path offerDataUpdated runs before the constructor returns, so the GUI
        // controller already has the config when activateUIOverActivity follows. On the download
        // path offerData stays null, and getOfferConfig returns null, until offerDataDownloaded is
        // called.
        if (readCachedOfferData()) {
            OffersLog.d(LOG_TAG, "Using cached offer data");
            offerDataUpdated();
        } else {
            // The session passes itself as listener, so the result comes back through
            // offerDataDownloaded or offerDataDownloadFailed.
            OfferDataDownloadControllerImpl_.getInstance_(this.context).downloadOfferData(getOffersServerUrl(), storeType, this);
        }
    }

    /* Public API ---------------------------------------------------------- */

    public void activateUIOverActivity(Activity activity, String themeName, OffersCorner corner) {
        // The session is passed both as the session the GUI asks for offers and as the telemetry
        // handler it reports to.
        offerGUIController.activateUIOverActivity(activity, getOfferConfig(), themeName, corner, this, this);
    }

    /**
     * Only while the UI is active.
     */
    public void deactivateUI(boolean instantly) {
        offerGUIController.deactivateUI(instantly);
    }

    public boolean isUIActive() {
        return offerGUIController.isUIActive();
    }

    public OffersFrameInterval frameInterval() {
        return offerGUIController.frameInterval();
    }

    public void setFrameInterval(OffersFrameInterval interval) {
        offerGUIController.setFrameInterval(interval);
    }

    public OffersUpdateMethod updateMethod() {
        return offerGUIController.updateMethod();
    }

    public void setUpdateMethod(OffersUpdateMethod method) {
        offerGUIController.setUpdateMethod(method);
    }

    /**
     * Also sends the telemetry held back so far.
     */
    public void onPause() {
        offerGUIController.onPause();
        if (analyticsPoster != null) {
            analyticsPoster.flushEvents();
        }
    }

    public void onResume() {
        offerGUIController.onResume();
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
        offerGUIController.onSaveInstanceState(activity, outState);
    }

    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        offerGUIController.onRestoreInstanceState(activity, savedInstanceState);
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        offerGUIController.onConfigurationChanged(activity, newConfig);
    }

    /* Offer data ---------------------------------------------------------- */

    private String getOffersServerUrl() {
        try {
            // Config holds the address in URL-encoded form, decoded here with
            // Config.DEFAULT_CHARSET; the fallback address is used only when that charset is
            // unsupported.
            return URLDecoder.decode(Config.OFFERS_SERVER, Config.DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            OffersLog.e(LOG_TAG, "Unsupported encoding" + e);
            return Config.OFFERS_SERVER_FALLBACK;
        }
    }

    @Override
    public void offerDataDownloaded(OfferData data, Long cacheExpiryTime) {
        OffersLog.d(LOG_TAG, "Offer data downloaded, cached for " + cacheExpiryTime + " ms");
        offerData = data;
        // The download reports a lifetime in milliseconds, turned here into an absolute time. For
        // example, a lifetime of 3600000 received at time T expires at T + 3600000, which
        // readCachedOfferData compares with the clock.
        offerDataExpiryTime = System.currentTimeMillis() + cacheExpiryTime;
        // Written before offerDataUpdated, so a later session reads this data instead of
        // downloading while it is unexpired.
        writeCachedOfferData();
        offerDataUpdated();
    }

    @Override
    public void offerDataDownloadFailed(String reason) {
        // Nothing else changes on failure: offerData stays as it was, so with no cache the session
        // has no offers, and no retry is made here.
        OffersLog.e(LOG_TAG, "Offer data download failed: " + reason);
    }

    private void offerDataUpdated() {
        // offerData must be set before this runs; both callers set it first.
        OfferConfig config = offerData.getConfig();
        SharedPreferencesUtils.setCountryCodeInPreferences(config.getCountryCode(), context);
        // Telemetry starts before conversion tracking, so analyticsPoster is in place when a
        // conversion response is later logged on the main thread.
        startTelemetry(config);
        startConversionTracking(config);
        // The GUI gets the config before images are queued; each image that arrives later calls
        // offerImageDataUpdated.
        offerGUIController.offerDataUpdatedWithConfig(config);
        downloadOfferImages(config);
    }

    private File cacheFile() {
        return new File(context.getFilesDir(), CACHE_FILE_NAME);
    }

    /**
     * True when unexpired data was read.
     */
    private boolean readCachedOfferData() {
        File file = cacheFile();
        if (!file.exists()) {
            return false;
        }
        // The file holds the expiry time as a long followed by the serialized OfferData, in the
        // order writeCachedOfferData writes them. The expiry is checked first, so expired data is
        // never deserialized.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            long expiryTime = in.readLong();
            if (expiryTime <= System.currentTimeMillis()) {
                OffersLog.d(LOG_TAG, "Cached offer data has expired");
                return false;
            }
            offerData = (OfferData) in.readObject();
            offerDataExpiryTime = expiryTime;
            return true;
        } catch (Throwable t) {
            OffersLog.w(LOG_TAG, "Failed to read cached offer data: " + t);
            return false;
        }
    }

    /**
     * Written again as images arrive, so cached data keeps them.
     */
    private void writeCachedOfferData() {
        // Overwrites the whole file each time but keeps the expiry time from the download, so
        // rewriting after an image does not extend the cache's life.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cacheFile()))) {
            out.writeLong(offerDataExpiryTime);
            out.writeObject(offerData);
        } catch (Throwable t) {
            // Failure only logs; the data in memory is still used.
            OffersLog.w(LOG_TAG, "Failed to cache offer data: " + t);
        }
    }

    private List<Offer> offers() {
        // Empty until data is loaded, so the picking and counting methods return nothing rather
        // than failing on null.
        return (offerData != null) ? offerData.getOffers() : Collections.<Offer>emptyList();
    }

    /* Offer images -------------------------------------------------------- */

    /**
     * Fetches the images not yet held in batches, one batch after another, at most
     * maxConcurrentImageDownloads at a time: NONE puts every image in one batch, OFFER_ORDER makes
     * a batch of each offer's images, and FIRST_IMAGE_PRIORITY fetches every offer's first image
     * before the rest.
     */
    private void downloadOfferImages(OfferConfig config) {
        OfferConfig.OfferImageDownloadPolicy policy = config.getDecodedImageDownloadPolicy();
        final TreeMap<Integer, List<Callable<Object>>> batches = new TreeMap<Integer, List<Callable<Object>>>();
        List<Offer> offers = offers();
        for (int offerIndex = 0; offerIndex < offers.size(); offerIndex++) {
            Offer offer = offers.get(offerIndex);
            List<OfferImageData> images = offer.getImageBundles();
            // Images already holding bitmap data, such as cached images written after a download,
            // are skipped, so a cache hit fetches only what is missing.
            for (int imageIndex = 0; images != null && imageIndex < images.size(); imageIndex++) {
                if (images.get(imageIndex).getBitmapData() != null) {
                    continue;
                }
                // For example, with two offers of three images each, OFFER_ORDER gives batches 0
                // and 1 of three images each. FIRST_IMAGE_PRIORITY gives batch 0 with both first
                // images and batch 1 with the other four. NONE, or any other policy, puts all six
                // in batch 0.
                int batch = (policy == OfferConfig.OfferImageDownloadPolicy.OFFER_ORDER) ? offerIndex
                        : (policy == OfferConfig.OfferImageDownloadPolicy.FIRST_IMAGE_PRIORITY) ? Math.min(imageIndex, 1)
                        : 0;
                if (!batches.containsKey(batch)) {
                    batches.put(batch, new ArrayList<Callable<Object>>());
                }
                batches.get(batch).add(imageDownload(offer, images.get(imageIndex).getImageUrl()));
            }
        }
        // When nothing is missing, no thread pool is created.
        if (batches.isEmpty()) {
            return;
        }

        Integer maxConcurrent = config.getMaxConcurrentImageDownloads();
        // For example, a config limit of 4 gives four threads, while null, 0 or -1 gives
        // DEFAULT_MAX_CONCURRENT_IMAGE_DOWNLOADS.
        final int threads = (maxConcurrent != null && maxConcurrent > 0) ? maxConcurrent : DEFAULT_MAX_CONCURRENT_IMAGE_DOWNLOADS;
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The pool lives for this one run and is shut down at its end, whether the run
                // finished or was interrupted.
                ExecutorService pool = Executors.newFixedThreadPool(threads);
                try {
                    // The TreeMap yields batches in ascending key order, and invokeAll returns
                    // only when every task of a batch is done, so no image of a later batch starts
                    // before the earlier batch has ended.
                    for (List<Callable<Object>> batch : batches.values()) {
                        pool.invokeAll(batch);
                    }
                } catch (InterruptedException e) {
                    OffersLog.w(LOG_TAG, "Image downloads interrupted");
                } finally {
                    pool.shutdown();
                }
            }
        });
    }

    private Callable<Object> imageDownload(final Offer offer, final String imageUrl) {
        return new Callable<Object>() {
            @Override
            public Object call() {
                // Failures are caught inside the task, so one bad image neither ends its batch nor
                // stops the batches after it.
                try {
                    final byte[] image = downloadImage(imageUrl);
                    // The image is applied on the main thread, where the offer and the GUI
                    // controller are used, and then the cache is rewritten so it holds the new
                    // bitmap.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            offer.imageDownloadedForUrl(context, image, imageUrl);
                            offerGUIController.offerImageDataUpdated();
                            writeCachedOfferData();
                        }
                    });
                } catch (Throwable t) {
                    OffersLog.w(LOG_TAG, "Failed to download image [" + imageUrl + "]: " + t);
                }
                return null;
            }
        };
    }

    private static byte[] downloadImage(String imageUrl) throws IOException {
        OffersLog.d(LOG_TAG, "Downloading image [" + imageUrl + "]");
        HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
        try {
            // Any status other than 200 is thrown as an IOException naming the code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Reads in 8192-byte chunks until the end of the stream, so the whole body ends up in
            // memory.
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            return bytes.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /* OfferGuiSession ----------------------------------------------------- */

    @Override
    public OfferConfig getOfferConfig() {
        // Null until offer data has been read or downloaded.
        return (offerData != null) ? offerData.getConfig() : null;
    }

    @Override
    public boolean offerDataAvailable() {
        // True as soon as one offer is ready, whatever its place in the list.
        for (Offer offer : offers()) {
            if (offer.readyToDisplay()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks among the ready offers outside the filter by the config's rotation algorithm, and logs
     * the display of the offer given.
     */
    @Override
    public Offer nextOfferDataFromListUsingFilter(ArrayList<String> offersOnScreenIds) {
        List<Offer> candidates = new ArrayList<Offer>();
        for (Offer offer : offers()) {
            // Offers are matched to the filter by the string form of their id. Candidates keep the
            // data's list order, which round robin relies on.
            if (offer.readyToDisplay() && !offersOnScreenIds.contains(offer.getId().toString())) {
                candidates.add(offer);
            }
        }
        // With no candidate, the rotation is skipped and lastOfferGiven is left as it was.
        if (candidates.isEmpty()) {
            return null;
        }

        Offer offer;
        // offerData is not null here, since the candidates come from its offers.
        switch (offerData.getConfig().getDecodedRotationAlgorithm()) {
            case ROUND_ROBIN:
                offer = nextOfferAfterLastGiven(candidates);
                break;
            case COMPLETELY_RANDOM:
                offer = candidates.get(random.nextInt(candidates.size()));
                break;
            case WEIGHTED_RANDOM:
                offer = weightedRandomOffer(candidates);
                break;
            default:
                // Any other algorithm always gives the first ready candidate in list order.
                offer = candidates.get(0);
                break;
        }
        // Recorded before the display event is logged, so round robin moves on even when telemetry
        // is off.
        lastOfferGiven = offer;

        if (analyticsPoster != null) {
            analyticsPoster.logDisplayEventForOffer(offer, new HashMap<String, Object>());
        }
        return offer;
    }

    private Offer nextOfferAfterLastGiven(List<Offer> candidates) {
        List<Offer> offers = offers();
        // indexOf gives -1 when nothing has been given yet, so the first candidate is picked. For
        // example, with offers A, B, C, D, B last given and candidates A and C, C is returned;
        // with D last given, nothing comes after it and the search wraps round to A.
        int lastIndex = offers.indexOf(lastOfferGiven);
        for (Offer candidate : candidates) {
            if (offers.indexOf(candidate) > lastIndex) {
                return candidate;
            }
        }
        return candidates.get(0);
    }

    /**
     * Each offer's chance is its weightedPriority over the candidates' total; without any
     * positive weight every candidate has the same chance.
     */
    private Offer weightedRandomOffer(List<Offer> candidates) {
        double total = 0.0;
        for (Offer candidate : candidates) {
            total += weight(candidate);
        }
        if (total <= 0.0) {
            return candidates.get(random.nextInt(candidates.size()));
        }
        // For example, weights 1 and 3 give a total of 4. A point of 2.5 becomes 1.5 after the
        // first offer and -1.5 after the second, so the second is picked; this happens for three
        // points in four.
        double point = random.nextDouble() * total;
        for (Offer candidate : candidates) {
            point -= weight(candidate);
            // A candidate with weight 0 leaves the point unchanged and so is never picked in this
            // loop.
            if (point < 0.0 && weight(candidate) > 0.0) {
                return candidate;
            }
        }
        // Covers the case where floating-point rounding keeps the point from dropping below zero
        // after the last weight.
        return candidates.get(candidates.size() - 1);
    }

    private static double weight(Offer offer) {
        Double weight = offer.getWeightedPriority();
        // Null, zero and negative priorities all count as 0.
        return (weight != null && weight > 0.0) ? weight : 0.0;
    }

    /**
     * True when the next count offers in list order outside the filter (or all that remain, if
     * fewer) are ready, and at least one remains.
     */
    @Override
    public boolean areOffersWithCountReadyInOrder(Integer count, ArrayList<String> offersOnScreenIds) {
        // count must not be null, since it is unboxed here. For example, with count 2 and offers A
        // (on screen), B (ready) and C (not ready), A is skipped, B brings remaining to 1 and C
        // returns false. With C ready, the loop ends at 0 and the result is true.
        int remaining = count;
        for (Offer offer : offers()) {
            if (remaining <= 0) {
                break;
            }
            if (offersOnScreenIds.contains(offer.getId().toString())) {
                continue;
            }
            if (!offer.readyToDisplay()) {
                return false;
            }
            remaining--;
        }
        // True only when at least one offer was counted, so a count of 0, or no offers outside the
        // filter, gives false.
        return remaining < count;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private Set<String> displayedOfferIds() {
        // The set lives in the app's preferences, so it is shared by every session of the app; the
        // empty default covers a first run.
        return preferences().getStringSet(SHARED_PREFERENCES_KEY_DISPLAYED_OFFERS, Collections.<String>emptySet());
    }

    @Override
    public boolean hasOfferBeenDisplayed(String offerId) {
        return displayedOfferIds().contains(offerId);
    }

    /**
     * The offers in the data not yet displayed in any session.
     */
    @Override
    public int remainingNewOffersToDisplay() {
        // Counts every offer in the data, ready or not.
        Set<String> displayed = displayedOfferIds();
        int remaining = 0;
        for (Offer offer : offers()) {
            if (!displayed.contains(offer.getId().toString())) {
                remaining++;
            }
        }
        return remaining;
    }

    /**
     * The GUI's report for the session: the offer now counts as displayed, in this session and
     * later ones.
     */
    @Override
    public void offerWasReleasedWithData(Offer offer, HashMap<String, Object> customData) {
        // Copied because the set SharedPreferences returns is not to be changed in place. The
        // write happens only when the id is new, and apply saves it in the background.
        Set<String> displayed = new HashSet<String>(displayedOfferIds());
        if (displayed.add(offer.getId().toString())) {
            preferences().edit().putStringSet(SHARED_PREFERENCES_KEY_DISPLAYED_OFFERS, displayed).apply();
        }
    }

    /**
     * Posts the conversion store event first, when conversion tracking runs and the offer has a
     * target bundle id, then opens the offer's destination.
     */
    @Override
    public void activateOfferWithData(final Offer offer, final HashMap<String, Object> customData) {
        // With tracking off, or with an offer that names no target bundle, the destination opens
        // at once on the calling thread.
        if (conversionController == null || offer.getTargetBundleId() == null || offer.getTargetBundleId().isEmpty()) {
            openOfferDestination(offer, customData);
            return;
        }

        // These values are gathered on the calling thread before the background post.
        final String trackingId = uuidManager.getUuid();
        final String sourceBundleId = DeviceUtils.getApplicationName(context);
        final String imageName = offer.offerImageName(iconIndex(customData));
        // Runs under the same serial as the conversion start event, so a store event queued after
        // it waits for the start event to finish.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackContainer<String> callback = new CallbackContainer<String>();
                try {
                    conversionController.postStoreEvent(callback, trackingId, sourceBundleId, offer.getTargetBundleId(),
                            imageName, offer.getSplitGroup(), offer.getAffiliateRedirectUrl());
                } catch (Throwable t) {
                    callback.setReason(t.toString());
                }
                // A failed post only logs. The destination is opened either way, after the post
                // has ended, on the main thread.
                if (!callback.isSuccess()) {
                    OffersLog.w(LOG_TAG, "Conversion store event failed: " + callback.getReason());
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        openOfferDestination(offer, customData);
                    }
                });
            }
        }, "", CONVERSION_SERIAL);
    }

    private static int iconIndex(Map<String, Object> customData) {
        Object iconIndex = (customData != null) ? customData.get("iconIndex") : null;
        // A missing map, a missing key or a non-Integer value all give index 0.
        return (iconIndex instanceof Integer) ? (Integer) iconIndex : 0;
    }

    /**
     * Opens the store page or web page of the offer, then tells the GUI the activation is over.
     */
    private void openOfferDestination(Offer offer, HashMap<String, Object> customData) {
        try {
            String uri;
            // Chooses which telemetry event is logged below: store pages count as app store opens,
            // and href and interstitial offers count as web page opens.
            boolean appStore = true;
            switch (offer.getOfferType()) {
                case OFFER_TYPE_GOOGLEPLAY:
                    uri = "market://details?id=" + offer.getTargetBundleId();
                    break;
                case OFFER_TYPE_AMAZON:
                    uri = "amzn://apps/android?p=" + offer.getTargetBundleId();
                    break;
                case OFFER_TYPE_SAMSUNG:
                    uri = "samsungapps://ProductDetail/" + offer.getTargetBundleId();
                    break;
                case OFFER_TYPE_HREF:
                case OFFER_TYPE_INTERSTITIAL:
                    uri = offer.getHref();
                    appStore = false;
                    break;
                default:
                    throw new IllegalStateException("Unknown offer type " + offer.getType());
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // NEW_TASK is needed because the context is the application context, not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            if (analyticsPoster != null) {
                if (appStore) {
                    analyticsPoster.logAppstoreOpenEventForOffer(offer, customData);
                } else {
                    analyticsPoster.logWebpageOpenEventForOffer(offer, customData);
                }
            }
        } catch (Throwable t) {
            // Any failure here, such as an unknown type, a null URI or no activity to handle the
            // intent, is logged and swallowed.
            OffersLog.e(LOG_TAG, "Failed to open offer " + offer.getId() + ": " + t);
        }

        // Sent whether or not opening worked, so a receiver of this action learns that the
        // activation has ended in every case.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("offerActivationTransactionEnd"));
    }

    /* Telemetry ----------------------------------------------------------- */

    private void startTelemetry(OfferConfig config) {
        GoogleAnalyticsPoster_ poster = GoogleAnalyticsPoster_.getInstance_(context);
        if (poster.isActivatedByOfferConfig(config)) {
            try {
                poster.init(config, context, GoogleAnalytics.getInstance(context));
                // analyticsPoster is set only after init succeeds, so every telemetry call
                // elsewhere is skipped when init fails.
                analyticsPoster = poster;
                poster.logAdvertisingIdAvailabilityEvent();
            } catch (Throwable t) {
                OffersLog.e(LOG_TAG, "Failed to start telemetry: " + t);
            }
        }
    }

    /**
     * The GUI's report for telemetry; the session's own report of the same release is
     * offerWasReleasedWithData(Offer, HashMap).
     */
    @Override
    public void offerWasReleasedWithData(Offer offer, Map<String, Object> customData) {
        if (analyticsPoster != null) {
            // Each handler copies the GUI's map into a HashMap, the type the poster's log methods
            // take.
            analyticsPoster.logReleaseEventForOffer(offer, new HashMap<String, Object>(customData));
        }
    }

    @Override
    public void offerWasClosedWithData(Offer offer, Map<String, Object> customData) {
        if (analyticsPoster != null) {
            analyticsPoster.logCloseEventForOffer(offer, new HashMap<String, Object>(customData));
        }
    }

    @Override
    public void offerWasActivatedWithData(Offer offer, Map<String, Object> customData) {
        if (analyticsPoster != null) {
            analyticsPoster.logActivateEventForOffer(offer, new HashMap<String, Object>(customData));
        }
    }

    /* Conversion ---------------------------------------------------------- */

    /**
     * Asks the tracker in the background whether an offer in another game led to this install,
     * and logs the conversion when one did.
     */
    private void startConversionTracking(OfferConfig config) {
        // Without the conversion stream, conversionController stays null and activateOfferWithData
        // opens destinations without a store event.
        if (!config.telemetryStreamsConversionEnabled()) {
            return;
        }
        String url = config.getConversionServerUrl();
        conversionController = new ConversionControllerImpl();
        // An empty or missing server URL in the config falls back to Config.CONVERSION_SERVER.
        conversionController.updateConversionServerUrl((url != null && !url.isEmpty()) ? url : Config.CONVERSION_SERVER);

        final String trackingId = uuidManager.getUuid();
        final String packageName = DeviceUtils.getApplicationName(context);
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final CallbackContainer<ConversionResponse> callback = new CallbackContainer<ConversionResponse>();
                conversionController.postStartEvent(callback, trackingId, packageName);
                // Only a successful post with a response is logged; a success with a null result
                // logs nothing.
                if (!callback.isSuccess()) {
                    OffersLog.w(LOG_TAG, "Conversion start event failed: " + callback.getReason());
                } else if (callback.getResult() != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Logged on the main thread, where analyticsPoster is set.
                            logConversion(callback.getResult());
                        }
                    });
                }
            }
        }, "", CONVERSION_SERIAL);
    }

    private void logConversion(ConversionResponse response) {
        OffersLog.d(LOG_TAG, "Conversion: " + response);
        // Without telemetry, a conversion is only written to the debug log.
        if (analyticsPoster == null) {
            return;
        }
        HashMap<String, Object> data = new HashMap<String, Object>();
        // sourceId is always put, even when null; imageName and splitGroup are put only when
        // present.
        data.put("sourceId", response.getSourceBundleId());
        if (response.getImageName() != null) {
            data.put("imageName", response.getImageName());
        }
        if (response.getSplitGroup() != null) {
            data.put("splitGroup", response.getSplitGroup());
        }
        try {
            analyticsPoster.logPurchaseConversionEventWithData(data);
        } catch (Throwable t) {
            OffersLog.e(LOG_TAG, "Failed to log conversion: " + t);
        }
    }
}

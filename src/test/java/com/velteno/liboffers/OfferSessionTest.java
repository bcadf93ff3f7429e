/*
 * Robolectric tests for OfferSession's feed download, caching, image fetching and offer rotation
 * against a local test server that records each request and each image start and end. Most checks
 * wait for the background download first. Files in the app's files directory, such as
 * offerdata.cache, carry state from one session to the next within a test, and several tests use
 * this to show what is reloaded without a request.
 */
package com.velteno.liboffers;

import static com.velteno.liboffers.OffersTestServer.feed;
import static com.velteno.liboffers.OffersTestServer.json;
import static com.velteno.liboffers.OffersTestServer.offer;
import static com.velteno.liboffers.OffersTestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.velteno.liboffers.OfferSession.StoreType;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLViewController;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.Offer;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(com.velteno.SdkTestRunner.class)
public class OfferSessionTest {
    /**
     * Feed config fragment: images are fetched with the first-image-priority policy, at most two
     * at once.
     */
    private static final String IMAGES = "\"imageDownloadPolicy\":\"FIRST_IMAGE_PRIORITY\",\"maxConcurrentImageDownloads\":2";
    private OffersTestServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new OffersTestServer();
        app = RuntimeEnvironment.getApplication();
        // Every image request gets PNG bytes, so only the feed answers vary between tests.
        server.answer("/images/", new OffersTestServer.Answer(200, "", OffersTestServer.PNG));
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        Scenegraph.releaseInstance();
    }

    private static ArrayList<String> ids(String... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }

    private OfferSession loadedSession() {
        OfferSession session = new OfferSession(app, StoreType.STORE_TYPE_GOOGLE_PLAY);
        // Returns once the config is parsed; images may still be loading, unlike with
        // offerDataAvailable.
        waitFor(() -> session.getOfferConfig() != null);
        return session;
    }

    private OfferSession sessionWith(String config, String... offers) throws Exception {
        return OffersTestServer.sessionWith(app, config, offers);
    }

    private Offer next(OfferSession session, String... filter) {
        return session.nextOfferDataFromListUsingFilter(ids(filter));
    }

    @Test
    public void feedIsCachedUntilItsMaxAgeAndSendsTheStoredCountryCode() {
        String feed = feed("\"countryCode\":\"GB\"", offer(1, "", "a.png"));
        // Answers are served in turn: max-age 0 for the first download, max-age 600 for the
        // second.
        server.answer("/offers/offersfeed/", json(feed, "Cache-Control: max-age=0\r\n"),
                json(feed, "Cache-Control: public, max-age=600\r\n"));

        // A UI activated before the data arrives gets the config when it does.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OfferSession first = new OfferSession(app, StoreType.STORE_TYPE_GOOGLE_PLAY);
        // Settings made before activation reach the controller that activateUIOverActivity adds to
        // the content view.
        first.setUpdateMethod(OfferSession.OffersUpdateMethod.LINKED_TO_DRAW);
        first.setFrameInterval(OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_HIGH);
        first.activateUIOverActivity(activity, "bubbles", OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT);
        assertTrue(first.isUIActive());
        ViewGroup content = activity.findViewById(android.R.id.content);
        OpenGLViewController controller = (OpenGLViewController) content.getChildAt(content.getChildCount() - 1);
        assertEquals(OfferSession.OffersUpdateMethod.LINKED_TO_DRAW, controller.updateMethod());
        // Linked to draw limits the frame interval
        assertEquals(OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW, controller.frameInterval());
        first.setUpdateMethod(OfferSession.OffersUpdateMethod.TIMER);
        // Cleared so that the offerConfigUpdated message found below comes from the download
        // finishing after activation.
        ShadowLog.clear();
        waitFor(first::offerDataAvailable);
        assertEquals("GB", first.getOfferConfig().getCountryCode());
        assertTrue(ShadowLog.getLogsForTag("OffersGUI").stream().anyMatch(log -> log.msg.equals("offerConfigUpdated")));
        List<String> feeds = server.requestsStartingWith("/offers/offersfeed/");
        // Index 0 is empty because of the leading slash. Index 10 matches the Google Play store
        // type, 11 is the country (unknown before any feed was stored), and 12 must not be empty.
        String[] segments = feeds.get(0).split("/");
        assertEquals(Arrays.asList("2.0", "2.10", "com.velteno.sdk", "2.10", "googleplay", "unknown"),
                Arrays.asList(segments[3], segments[5], segments[6], segments[7], segments[10], segments[11]));
        assertFalse(segments[12].isEmpty());

        // max-age 0 has expired: the next session downloads again, with the stored country.
        waitFor(loadedSession()::offerDataAvailable);
        feeds = server.requestsStartingWith("/offers/offersfeed/");
        assertEquals(2, feeds.size());
        // The country GB from the first feed is sent in place of unknown.
        assertEquals("GB", feeds.get(1).split("/")[11]);

        // max-age 600 has not: the data comes from the file without a request.
        OfferSession cached = new OfferSession(app, StoreType.STORE_TYPE_GOOGLE_PLAY);
        // Available right after construction with no wait, because the cached feed is read
        // synchronously.
        assertEquals("GB", cached.getOfferConfig().getCountryCode());
        assertEquals(2, server.requestsStartingWith("/offers/offersfeed/").size());
    }

    @Test
    public void downloadRetriesOnceFailsWithoutDataAndDefaultsTheExpiry() throws Exception {
        // Every attempt fails with 500 and an empty body.
        OffersTestServer.Answer error = new OffersTestServer.Answer(500, "", new byte[0]);
        server.answer("/offers/offersfeed/", error, error, error);
        ShadowLog.clear();
        OfferSession failed = new OfferSession(app, StoreType.STORE_TYPE_GOOGLE_PLAY);
        waitFor(() -> ShadowLog.getLogsForTag("Offers").stream().anyMatch(l -> l.msg.startsWith("Offer data download failed")));
        List<String> attempts = server.requestsStartingWith("/offers/offersfeed/");
        // Two identical attempts, meaning one retry, then the failure log and no config.
        assertEquals(2, attempts.size());
        assertEquals(attempts.get(0), attempts.get(1));
        assertNull(failed.getOfferConfig());
        assertFalse(failed.offerDataAvailable());

        // One failed attempt is retried; without Cache-Control the data is kept for 30 minutes.
        server.answer("/offers/offersfeed/", error, json(feed("", offer(1, "", "a.png")), ""));
        long before = System.currentTimeMillis();
        // Fails once, then succeeds: attempts 3 and 4 make 4 in all.
        loadedSession();
        assertEquals(4, server.requestsStartingWith("/offers/offersfeed/").size());
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(app.getFilesDir(), "offerdata.cache")))) {
            // The first long in the cache file is the expiry time in milliseconds; the upper bound
            // allows up to 10 s for the download after before was taken.
            long expiry = in.readLong() - before;
            assertTrue(String.valueOf(expiry), expiry >= 1800000 && expiry < 1810000);
        }
    }

    @Test
    public void imagesComeInPolicyOrderAtMostMaxConcurrentlyAndStayCached() {
        // Each image answer is delayed 100 ms, so downloads overlap and the concurrency limit
        // shows.
        server.imageDelayMillis = 100;
        server.answer("/offers/offersfeed/", json(feed(IMAGES, offer(1, "", "a1.png", "a2.png", "a3.png"),
                offer(2, "", "b1.png"), offer(3, "", "c1.png", "c2.png")), "Cache-Control: max-age=600\r\n"));
        List<Long> updated = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updated.add(intent.getLongExtra("identifier", 0));
            }
        }, new IntentFilter("offerimagesupdated"));

        OfferSession session = loadedSession();
        // The config is loaded but the images are not, so data is not yet available.
        assertFalse(session.offerDataAvailable());
        waitFor(() -> updated.size() == 6);
        // Six images: three for offer 1, one for offer 2, two for offer 3.
        assertEquals(Arrays.asList(1L, 1L, 1L, 2L, 3L, 3L), updated.stream().sorted().collect(Collectors.toList()));
        assertTrue(session.areOffersWithCountReadyInOrder(3, ids()));
        assertEquals(2, maxRunning(server.imageEvents));
        List<String> events = server.imageEvents;
        // Under first-image priority the first six events are each offer's first image starting
        // and finishing, before any second image starts.
        assertEquals(new HashSet<>(Arrays.asList("+a1.png", "+b1.png", "+c1.png", "-a1.png", "-b1.png", "-c1.png")),
                new HashSet<>(events.subList(0, 6)));

        OfferSession cached = new OfferSession(app, StoreType.STORE_TYPE_GOOGLE_PLAY);
        assertTrue(cached.areOffersWithCountReadyInOrder(3, ids()));
        // 12 = 6 images times start and end, all from the first session; the cached session
        // fetches none.
        assertEquals(12, server.imageEvents.size());
    }

    /**
     * Peak number of images in flight: + adds one and - removes one. For example +a, +b, -a, +c
     * gives 1, 2, 1, 2, so 2.
     */
    private static int maxRunning(List<String> events) {
        int running = 0;
        int max = 0;
        for (String event : events) {
            running += event.startsWith("+") ? 1 : -1;
            max = Math.max(max, running);
        }
        return max;
    }

    @Test
    public void imageOrderFollowsEachPolicy() throws Exception {
        server.imageDelayMillis = 150;
        File cache = new File(app.getFilesDir(), "offerdata.cache");
        String[] offers = {offer(1, "", "a1.png", "a2.png", "a3.png"), offer(2, "", "b1.png", "b2.png")};

        // OFFER_ORDER: every image of the first offer before any of the second.
        server.answer("/offers/offersfeed/", json(feed("\"imageDownloadPolicy\":\"OFFER_ORDER\",\"maxConcurrentImageDownloads\":2", offers), ""));
        loadedSession();
        // Two offers with five images; 10 events means all have started and finished.
        waitFor(() -> server.imageEvents.size() == 10);
        assertEquals(2, maxRunning(server.imageEvents));
        // All three of offer 1's images finish before either of offer 2's starts, while at most
        // two run at once.
        assertEquals(new HashSet<>(Arrays.asList("+a1.png", "+a2.png", "+a3.png", "-a1.png", "-a2.png", "-a3.png")),
                new HashSet<>(server.imageEvents.subList(0, 6)));

        // NONE (here unrecognised): all in one batch, as many at once as allowed.
        assertTrue(cache.delete());
        server.imageEvents.clear();
        server.answer("/offers/offersfeed/", json(feed("\"imageDownloadPolicy\":\"offer_order\",\"maxConcurrentImageDownloads\":5", offers), ""));
        loadedSession();
        waitFor(() -> server.imageEvents.size() == 10);
        // All five images run at once, since the limit is five.
        assertEquals(5, maxRunning(server.imageEvents));
    }

    @Test
    public void releasedOffersAreRememberedAcrossSessions() {
        // Three offers, with the feed cached for 600 s, so the later session reads the same data
        // from the file.
        server.answer("/offers/offersfeed/", json(feed(IMAGES, offer(1, "", "a.png"), offer(2, "", "b.png"),
                offer(3, "", "c.png")), "Cache-Control: max-age=600\r\n"));
        OfferSession session = loadedSession();
        waitFor(() -> session.areOffersWithCountReadyInOrder(3, ids()));

        Offer first = next(session);
        // Picking an offer doesn't mark it displayed, so all 3 are still new.
        assertEquals(3, session.remainingNewOffersToDisplay());
        session.offerWasReleasedWithData(first, new HashMap<>());
        assertTrue(session.hasOfferBeenDisplayed("1"));
        assertFalse(session.hasOfferBeenDisplayed("2"));

        OfferSession later = new OfferSession(app, StoreType.STORE_TYPE_GOOGLE_PLAY);
        assertTrue(later.hasOfferBeenDisplayed("1"));
        // The record persists: a new session sees offer 1 displayed and 2 of 3 left.
        assertEquals(2, later.remainingNewOffersToDisplay());
    }

    @Test
    public void rotationAlgorithmsPickAmongReadyOffersOutsideTheFilter() throws Exception {
        // Weights 3, 0, 5 and 1; offer 3 is never returned below, so only offers 1, 2 and 4 are
        // candidates.
        String[] offers = {offer(1, "\"weightedPriority\":3.0", "a.png"), offer(2, "\"weightedPriority\":0.0", "b.png"),
                offer(3, "\"weightedPriority\":5.0", "bad.png"), offer(4, "\"weightedPriority\":1.0", "d.png")};

        OfferSession ordered = sessionWith("\"rotationAlgorithm\":\"ORDERED_LIST\"", offers);
        assertEquals(1L, (long) next(ordered).getId());
        // Filtering 1 and 2 skips past offer 3 to offer 4; filtering 4 as well leaves nothing, so
        // the result is null.
        assertEquals(4L, (long) next(ordered, "1", "2").getId());
        assertNull(next(ordered, "1", "2", "4"));
        // Offers 1 and 2 are ready in list order and offer 3 breaks the run, so a count of 2 holds
        // and 3 does not.
        assertTrue(ordered.areOffersWithCountReadyInOrder(2, ids()));
        assertFalse(ordered.areOffersWithCountReadyInOrder(3, ids()));
        assertTrue(ordered.areOffersWithCountReadyInOrder(2, ids("1", "2", "3")));
        assertFalse(ordered.areOffersWithCountReadyInOrder(1, ids("1", "2", "3", "4")));

        // A lower-case algorithm name still gives offer 1 first.
        assertEquals(1L, (long) next(sessionWith("\"rotationAlgorithm\":\"round_robin\"", offers)).getId());

        OfferSession roundRobin = sessionWith("\"rotationAlgorithm\":\"ROUND_ROBIN\"", offers);
        List<Long> given = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            given.add(next(roundRobin).getId());
        }
        // Round robin walks the list and skips offer 3: 1, 2, 4, then back to 1.
        assertEquals(Arrays.asList(1L, 2L, 4L, 1L), given);
        // The next one would be 2, which is filtered out, so 4.
        assertEquals(4L, (long) next(roundRobin, "2").getId());

        OfferSession random = sessionWith("\"rotationAlgorithm\":\"COMPLETELY_RANDOM\"", offers);
        Set<Long> picked = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            picked.add(next(random, "1").getId());
        }
        // Random ignores weights: offer 2 with weight 0 is picked, while the filtered 1 and the
        // never-returned 3 are not.
        assertEquals(new HashSet<>(Arrays.asList(2L, 4L)), picked);

        OfferSession weighted = sessionWith("\"rotationAlgorithm\":\"WEIGHTED_RANDOM\"", offers);
        int ones = 0;
        for (int i = 0; i < 1000; i++) {
            long id = next(weighted).getId();
            assertTrue(id == 1L || id == 4L);
            ones += (id == 1L) ? 1 : 0;
        }
        // Among offers 1 and 4 (weight 0 drops offer 2), offer 1 expects 3/(3+1) = 0.75, about 750
        // of 1000; the range allows 650 to 850.
        assertTrue(String.valueOf(ones), ones > 650 && ones < 850);
    }
}

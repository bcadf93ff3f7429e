/*
 * Robolectric tests for the offer session's analytics hits and conversion tracking against a local
 * test server. Each test serves a feed whose config picks the telemetry streams and drives the
 * session through display, GUI events and activation. It then calls onPause to send queued hits
 * and reads them back from the GoogleAnalytics log tag. Conversion tests also check the tracker
 * requests the server recorded, and they wait for the broadcast that ends an activation.
 */
package com.velteno.liboffers;

import static com.velteno.liboffers.OffersTestServer.feed;
import static com.velteno.liboffers.OffersTestServer.json;
import static com.velteno.liboffers.OffersTestServer.offer;
import static com.velteno.liboffers.OffersTestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.user.UuidManager_;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(com.velteno.SdkTestRunner.class)
public class OfferSessionTelemetryTest {
    private static final String CONVERSION = "\"conversionServerUrl\":\"http://tracker.test/tracker/\"";
    /**
     * Path prefix of tracker requests as the test server records them; startEvent and storeEvent
     * are appended for the two calls.
     */
    private static final String TRACKER = "/tracker/conversionTracker/api-2_0/";
    private OffersTestServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new OffersTestServer();
        app = RuntimeEnvironment.getApplication();
        // Every image request succeeds with PNG bytes, so offers can become ready.
        server.answer("/images/", new OffersTestServer.Answer(200, "", OffersTestServer.PNG));
        // Clears entries left by earlier tests, since hits are counted straight from the log.
        ShadowLog.clear();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Messages under the GoogleAnalytics tag that contain part; an empty part matches every hit.
     */
    private static List<String> hits(String part) {
        return ShadowLog.getLogsForTag("GoogleAnalytics").stream().map(log -> log.msg)
                .filter(msg -> msg.contains(part)).collect(Collectors.toList());
    }

    /** Pauses until count hits with the part have been dispatched; some are sent in the background. */
    private static void pauseUntilDispatched(OfferSession session, String part, int count) {
        waitFor(() -> {
            // Each poll pauses again, so hits queued in the background since the last poll can go
            // out; the check is for exactly count, so more hits than that keep the wait going.
            session.onPause();
            return hits(part).size() == count;
        });
    }

    /**
     * Serves a feed with the given config and one offer (id 1, image a.png, with an affiliate
     * redirect), then waits until its data is available.
     */
    private OfferSession readySession(String config) {
        server.answer("/offers/offersfeed/", json(feed(config,
                offer(1, "\"affiliateRedirectUrl\":\"http://aff.test/1\"", "a.png")), ""));
        OfferSession session = new OfferSession(app, OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY);
        waitFor(session::offerDataAvailable);
        return session;
    }

    private static HashMap<String, Object> eventData() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("index", 1);
        data.put("iconIndex", 0);
        return data;
    }

    @Test
    public void offerEventsBecomeOneScreenViewAndOneEventHitEachDispatchedOnPause() {
        OfferSession session = readySession("\"telemetryStreams\":\"ve\",\"googleAccount\":\"UA-1\"");
        Offer offer = session.nextOfferDataFromListUsingFilter(new ArrayList<>());
        // Release, close and activate are reported through the OfferGuiTelemetryHandler interface
        // the session implements, then the offer is activated.
        OfferGuiTelemetryHandler gui = session;
        gui.offerWasReleasedWithData(offer, eventData());
        gui.offerWasClosedWithData(offer, eventData());
        gui.offerWasActivatedWithData(offer, eventData());
        session.activateOfferWithData(offer, eventData());
        // With no conversion server the store page opens at once, on this thread.
        assertEquals("market://details?id=com.example.o1", shadowOf(app).getNextStartedActivity().getDataString());
        // Nothing is logged yet, because hits wait for onPause.
        assertTrue(hits("").isEmpty());

        pauseUntilDispatched(session, "&cd=/user/availability/advertisingid/false", 2);
        // 12 = 2 display hits + 2 for each of the four events + 2 advertising-id hits.
        assertEquals(12, hits("&tid=UA-1").size());
        assertEquals(2, hits("&cd=/offer/display/Offer 1/a.png/1/A,").size());
        for (String event : new String[] {"release", "close", "activate", "appstoreopen"}) {
            List<String> eventHits = hits("&cd=/offer/" + event + "/Offer 1/a.png/2/A,");
            assertEquals(event, 2, eventHits.size());
            // One of each event's two hits is a screen view; the other is an event hit naming the
            // event in ea and cd10 and the offer in cd9.
            assertEquals(1, eventHits.stream().filter(hit -> hit.contains("&t=screenview")).count());
            assertTrue(eventHits.stream().anyMatch(hit -> hit.contains("&t=event") && hit.contains("&ea=" + event)
                    && hit.contains("&cd10=" + event) && hit.contains("&cd9=Offer 1")));
        }
        assertTrue(server.requestsStartingWith(TRACKER).isEmpty());
    }

    @Test
    public void streamFlagsChooseTheHits() throws Exception {
        OfferSession views = OffersTestServer.sessionWith(app, "\"telemetryStreams\":\"v\",\"googleAccount\":\"UA-1\"",
                offer(1, "", "a.png"));
        views.nextOfferDataFromListUsingFilter(new ArrayList<>());
        pauseUntilDispatched(views, "advertisingid", 1);
        // With streams v alone: one advertising-id hit, 2 screen views in all, and no event hits.
        assertEquals(2, hits("&t=screenview").size());
        assertEquals(0, hits("&t=event").size());

        ShadowLog.clear();
        OfferSession none = OffersTestServer.sessionWith(app, "\"telemetryStreams\":\"\"", offer(1, "", "a.png"));
        none.nextOfferDataFromListUsingFilter(new ArrayList<>());
        // One pause is enough here, since an empty stream list must send nothing and the Offers
        // log must not mention telemetry either.
        none.onPause();
        assertTrue(hits("").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Offers").stream().noneMatch(log -> log.msg.contains("telemetry")));
    }

    @Test
    public void conversionStartEventIsLoggedAndActivationPostsTheStoreEventBeforeOpening() {
        // The start answer gives a source bundle, image name and split group, plus an extra field
        // that has to be tolerated.
        server.answer(TRACKER + "startEvent", json("{\"sourceBundleId\":\"com.example.src\",\"imageName\":\"s.png\","
                + "\"splitGroup\":\"B\",\"other\":1}", ""));
        server.answer(TRACKER + "storeEvent", json("OK", ""));
        OfferSession session = readySession("\"telemetryStreams\":\"veo\",\"googleAccount\":\"UA-1\"," + CONVERSION);

        String uuid = UuidManager_.getInstance_(app).getUuid();
        waitFor(() -> !server.requestsStartingWith(TRACKER).isEmpty());
        // The first tracker request is startEvent, carrying the stored UUID and the package id
        // that the store event later sends as source bundle.
        assertEquals(TRACKER + "startEvent?trackingId=" + uuid + "&targetBundleId=com.velteno.sdk",
                server.requestsStartingWith(TRACKER).get(0));
        // The start answer becomes two conversion hits whose path joins source bundle, app
        // package, image and split group, each with the source bundle in cd12.
        pauseUntilDispatched(session, "&cd=/offer/conversion/com.example.src/com.velteno.sdk/s.png/B,", 2);
        assertEquals(2, hits("&cd12=com.example.src").size());

        // Set by the broadcast that ends the activation; the store event and the opened page are
        // checked only after it.
        AtomicBoolean ended = new AtomicBoolean();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ended.set(true);
            }
        }, new IntentFilter("offerActivationTransactionEnd"));
        session.activateOfferWithData(session.nextOfferDataFromListUsingFilter(new ArrayList<>()), eventData());
        // Unlike the case without a conversion server, nothing opens at once: opening waits for
        // the store event.
        assertNull(shadowOf(app).getNextStartedActivity());
        waitFor(ended::get);
        // storeEvent sends the tracking id, app package, the offer's target bundle, image, split
        // group A and the URL-encoded affiliate redirect.
        assertEquals(TRACKER + "storeEvent?trackingId=" + uuid + "&sourceBundleId=com.velteno.sdk&targetBundleId=com.example.o1"
                + "&imageName=a.png&splitGroup=A&redirectURL=http%3A%2F%2Faff.test%2F1", server.requestsStartingWith(TRACKER).get(1));
        assertEquals("market://details?id=com.example.o1", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void conversion404GivesNoHitAWebOfferPostsNoStoreEventAndAFailedOneStillOpensTheStore() throws Exception {
        // Offer 1 is a web link with no target bundle and offer 2 a store offer; no tracker
        // answers are registered, so the start call fails.
        OfferSession session = OffersTestServer.sessionWith(app, "\"telemetryStreams\":\"vo\",\"googleAccount\":\"UA-1\"," + CONVERSION,
                offer(1, "\"type\":\"weblink\",\"targetBundleId\":null,\"href\":\"http://example.test/page\"", "a.png"),
                offer(2, "", "b.png"));
        waitFor(() -> server.requestsStartingWith(TRACKER + "startEvent").size() == 1);

        // The web offer opens its href directly, on this thread, and posts no store event.
        session.activateOfferWithData(session.nextOfferDataFromListUsingFilter(new ArrayList<>()), eventData());
        assertEquals("http://example.test/page", shadowOf(app).getNextStartedActivity().getDataString());
        // Filtering out id 1 gives offer 2. Its store event fails but the store page still opens,
        // later and off this thread, hence the wait.
        session.activateOfferWithData(session.nextOfferDataFromListUsingFilter(new ArrayList<>(List.of("1"))), eventData());
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("market://details?id=com.example.o2", shadowOf(app).getNextStartedActivity().getDataString());
        List<String> storeEvents = server.requestsStartingWith(TRACKER + "storeEvent");
        assertEquals(1, storeEvents.size());
        assertTrue(storeEvents.get(0).contains("&targetBundleId=com.example.o2&"));
        // With streams vo the web-page open yields one hit, and the failed start call yields no
        // conversion hit.
        pauseUntilDispatched(session, "&cd=/offer/webpageopen/", 1);
        assertTrue(hits("/offer/conversion/").isEmpty());
    }
}

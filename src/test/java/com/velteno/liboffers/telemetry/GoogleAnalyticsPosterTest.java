/*
 * Builds the generated GoogleAnalyticsPoster_ from a JSON offer config, makes it log embed and
 * conversion screens, and reads the hits it dispatches from the Robolectric log under the
 * "GoogleAnalytics" tag. telemetryStreams "v" gives screenview hits and "e" gives event hits, and
 * the poster reports itself not activated for "o". The tests cover which config fields become hit
 * parameters and how screen names are built from URLs and conversion data.
 */
package com.velteno.liboffers.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.velteno.liboffers.model.OfferConfig;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(com.velteno.SdkTestRunner.class)
public class GoogleAnalyticsPosterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The caller passes the config JSON without braces, and they are added here before parsing.
     */
    private GoogleAnalyticsPoster_ poster(String config) throws Exception {
        GoogleAnalyticsPoster_ poster = GoogleAnalyticsPoster_.getInstance_(app);
        poster.init(new ObjectMapper().readValue("{" + config + "}", OfferConfig.class), app, GoogleAnalytics.getInstance(app));
        return poster;
    }

    private static List<String> dispatched(GoogleAnalyticsPoster poster) {
        // Clearing the log first means only the hits from this flush are returned, in the order
        // they were dispatched.
        ShadowLog.clear();
        poster.flushEvents();
        return ShadowLog.getLogsForTag("GoogleAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void configSetsTheTrackerFieldsAndEmbedScreenNames() throws Exception {
        GoogleAnalyticsPoster_ views = poster("\"telemetryStreams\":\"v\",\"googleAccount\":\"UA-1\",\"telemetryThrottle\":25,"
                + "\"gameName\":\"Big Game\",\"webAppVersion\":\"7\"");
        // The URL is percent-encoded into the screen name, with the space becoming "+", as the
        // expected "&cd=" value shows.
        views.logEmbedOpenForUrl("http://a b/c");
        views.logEmbedActivateForUrl("http://dest");
        List<String> hits = dispatched(views);
        assertEquals(2, hits.size());
        // A telemetryThrottle of 25 appears as the sample rate 25.0, and gameName fills both the
        // app name and custom dimension 1.
        for (String field : new String[] {"&t=screenview", "&sf=25.0", "&an=Big Game", "&cd1=Big Game", "&aid=com.velteno.sdk",
                "&cd14=7", "&cd4=offers-2.10-498", "&cd=/embed/open/http%3A%2F%2Fa+b%2Fc,"}) {
            assertTrue(field, hits.get(0).contains(field));
        }
        // The activate screen name holds the destination followed by the URL opened earlier, so
        // the poster keeps the opened URL between calls.
        assertTrue(hits.get(1).contains("&cd=/embed/activateurl/http%3A%2F%2Fdest/http%3A%2F%2Fa+b%2Fc,"));

        GoogleAnalyticsPoster_ events = poster("\"telemetryStreams\":\"e\",\"googleAccount\":\"UA-1\",\"telemetryThrottle\":0");
        // The plain id "game" is rejected with an IllegalStateException, while "com.game" below is
        // accepted.
        assertThrows(IllegalStateException.class, () -> events.logEmbedActivateForGameId("game"));
        events.logEmbedCloseForUrl("http://src");
        events.logEmbedActivateForGameId("com.game");
        hits = dispatched(events);
        // With a throttle of 0, no sample-rate field is sent. Without a gameName, the app name is
        // com.velteno.sdk. Event hits put the URL unencoded in the label.
        assertFalse(hits.get(0).contains("&sf="));
        assertTrue(hits.get(0).contains("&an=com.velteno.sdk") && hits.get(0).contains("&t=event") && hits.get(0).contains("&el=http://src"));
        assertTrue(hits.get(1).contains("&cd=/embed/activatestore/com.game/http%3A%2F%2Fsrc,") && hits.get(1).contains("&el=com.game"));
    }

    @Test
    public void conversionScreenNamesFillMissingPartsAndStreamsNeedAnAccount() throws Exception {
        GoogleAnalyticsPoster_ poster = poster("\"telemetryStreams\":\"v\",\"googleAccount\":\"UA-1\"");
        // Each row holds a split group, an image name and the expected screen name. A missing part
        // becomes "unknown" when the other part is present, and both parts are dropped when
        // neither is.
        String[][] cases = {{"B", null, "/offer/conversion/src/com.velteno.sdk/unknown/B,"},
                {null, "i.png", "/offer/conversion/src/com.velteno.sdk/i.png/unknown,"},
                {null, null, "/offer/conversion/src/com.velteno.sdk,"}};
        for (String[] c : cases) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("sourceId", "src");
            if (c[0] != null) {
                data.put("splitGroup", c[0]);
            }
            if (c[1] != null) {
                data.put("imageName", c[1]);
            }
            poster.logPurchaseConversionEventWithData(data);
            List<String> hits = dispatched(poster);
            assertTrue(hits.get(0), hits.get(0).contains("&cd=" + c[2]) && hits.get(0).contains("&cd12=src"));
        }
        // Data without "sourceId" is refused.
        assertThrows(IllegalArgumentException.class, () -> poster.logPurchaseConversionEventWithData(new HashMap<>()));

        GoogleAnalyticsPoster_ off = poster("\"telemetryStreams\":\"o\"");
        assertFalse(off.isActivatedByOfferConfig(new ObjectMapper().readValue("{\"telemetryStreams\":\"o\"}", OfferConfig.class)));
        // Asking for the event stream with no googleAccount fails already during init.
        assertThrows(IllegalStateException.class, () -> poster("\"telemetryStreams\":\"e\""));
    }
}

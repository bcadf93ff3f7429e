package com.velteno.liboffers.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velteno.liboffers.OffersTestServer;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.velteno.SdkTestRunner.class)
public class ConversionControllerImplTest {
    private static final String TRACKER = "/t/conversionTracker/api-2_0/";

    @Test
    public void a404StartEventSucceedsWithoutResultAndOtherFailuresGiveAReason() throws Exception {
        try (OffersTestServer server = new OffersTestServer()) {
            OffersTestServer.Answer error = new OffersTestServer.Answer(500, "", new byte[0]);
            server.answer(TRACKER + "startEvent", new OffersTestServer.Answer(404, "", new byte[0]), error,
                    OffersTestServer.json("{\"sourceBundleId\":\"src\",\"imageName\":\"i.png\",\"splitGroup\":\"B\"}", ""));
            server.answer(TRACKER + "storeEvent", new OffersTestServer.Answer(404, "", new byte[0]), OffersTestServer.json("OK", ""));
            ConversionControllerImpl controller = new ConversionControllerImpl();
            controller.updateConversionServerUrl("http://tracker.test/t/");

            boolean[] success = new boolean[3];
            for (int i = 0; i < 3; i++) {
                CallbackContainer<ConversionResponse> start = new CallbackContainer<>();
                controller.postStartEvent(start, "id", "com.game");
                success[i] = start.isSuccess();
                if (i < 2) {
                    assertNull(start.getResult());
                    assertEquals(i == 1, start.getReason() != null);
                } else {
                    assertEquals("src", start.getResult().getSourceBundleId());
                }
            }
            assertTrue(success[0] && !success[1] && success[2]);

            CallbackContainer<String> store = new CallbackContainer<>();
            controller.postStoreEvent(store, "id", "com.src", "com.game", null, null, null);
            assertFalse(store.isSuccess());
            assertNotNull(store.getReason());
            controller.postStoreEvent(store, "id", "com.src", "com.game", "i.png", null, null);
            assertTrue(store.isSuccess());
            assertEquals("OK", store.getResult());
            assertEquals(TRACKER + "storeEvent?trackingId=id&sourceBundleId=com.src&targetBundleId=com.game&imageName=i.png",
                    server.requestsStartingWith(TRACKER + "storeEvent").get(1));
        }
    }
}

/*
 * Runs the conversion controller against a local test server with canned answers per tracker path.
 * It checks how start and store events report failure and which query parameters a store request
 * carries. Results land in CallbackContainer objects that are read straight after each post call,
 * so each post must have finished by the time it returns.
 */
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
    public void aFailedStartOrStoreEventGivesAReasonAndUnsetStoreParametersAreLeftOut() throws Exception {
        try (OffersTestServer server = new OffersTestServer()) {
            server.answer(TRACKER + "startEvent", new OffersTestServer.Answer(500, "", new byte[0]));
            // The store path answers 404 first and then a JSON "OK", so the first store call fails
            // and the second one succeeds.
            server.answer(TRACKER + "storeEvent", new OffersTestServer.Answer(404, "", new byte[0]), OffersTestServer.json("OK", ""));
            ConversionControllerImpl controller = new ConversionControllerImpl();
            controller.updateConversionServerUrl("http://tracker.test/t/");

            CallbackContainer<ConversionResponse> start = new CallbackContainer<>();
            controller.postStartEvent(start, "id", "com.game");
            assertFalse(start.isSuccess());
            assertNull(start.getResult());
            assertNotNull(start.getReason());

            CallbackContainer<String> store = new CallbackContainer<>();
            // The three trailing nulls are unset optional parameters.
            controller.postStoreEvent(store, "id", "com.src", "com.game", null, null, null);
            assertFalse(store.isSuccess());
            assertNotNull(store.getReason());
            controller.postStoreEvent(store, "id", "com.src", "com.game", "i.png", null, null);
            assertTrue(store.isSuccess());
            assertEquals("OK", store.getResult());
            // get(1) is the second store request. Its query holds only the parameters that were
            // given: imageName is present, and the null ones are left out entirely rather than
            // sent empty.
            assertEquals(TRACKER + "storeEvent?trackingId=id&sourceBundleId=com.src&targetBundleId=com.game&imageName=i.png",
                    server.requestsStartingWith(TRACKER + "storeEvent").get(1));
        }
    }
}

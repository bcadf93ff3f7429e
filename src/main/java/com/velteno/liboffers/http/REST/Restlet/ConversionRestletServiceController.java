/*
 * Calls a conversion-tracking REST API through a Restlet ClientResource. The constructor
 * configures the process-wide Restlet Engine, and initialiseWithURL creates the resource for a
 * base URL. startEvent and storeEvent then each append a fixed three-segment path and query
 * parameters before issuing a GET. initialiseWithURL has to run before either event call, since
 * both use the resource it creates. Request failures are logged with the ids involved, and the
 * ResourceException is rethrown to the caller.
 */
package com.velteno.liboffers.http.REST.Restlet;

import android.util.Log;

import com.velteno.liboffers.http.REST.ConversionRESTService;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.utils.OffersLog;

import org.restlet.engine.Engine;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

public class ConversionRestletServiceController implements ConversionRESTService {

    private static final String LOG_TAG = "ConversionRestletServiceController";
    private ClientResource restletService;

    /**
     * Engine settings are global to the process, so this affects every ClientResource. A Jackson
     * converter is added so JSON bodies can become ConversionResponse objects, and the client list
     * is cleared so HttpClientHelper is the only connector used for HTTP.
     */
    public ConversionRestletServiceController() {
        Log.d(LOG_TAG, "Converters: " + Engine.getInstance().getRegisteredConverters());
        Engine.getInstance().getRegisteredConverters().add(new JacksonConverter());
        Engine.getInstance().getRegisteredClients().clear();
        Engine.getInstance().getRegisteredClients().add(new HttpClientHelper(null));
    }

    @Override
    public void initialiseWithURL(String targetURL) {
        restletService = new ClientResource(targetURL);
    }

    @Override
    public ConversionResponse startEvent(String trackingId, String targetBundleId) {
        try {
            // Segments are appended to the resource's current reference, adding
            // conversionTracker/api-2_0/startEvent after the path already there.
            restletService.addSegment("conversionTracker");
            restletService.addSegment("api-2_0");
            restletService.addSegment("startEvent");
            restletService.addQueryParameter("trackingId", trackingId);
            restletService.addQueryParameter("targetBundleId", targetBundleId);
            return restletService.get(ConversionResponse.class);
        } catch(ResourceException e){
            OffersLog.e(LOG_TAG, "Failed to start event ["+ trackingId+"]["+targetBundleId+"]");
            throw e;
        }
    }

    @Override
    public String storeEvent(String trackingId, String sourceBundleId, String targetBundleId, String imageName, String splitGroup, String affiliateRedirectUrl) {
        try {
            restletService.addSegment("conversionTracker");
            restletService.addSegment("api-2_0");
            restletService.addSegment("storeEvent");
            restletService.addQueryParameter("trackingId", trackingId);
            restletService.addQueryParameter("sourceBundleId", sourceBundleId);
            restletService.addQueryParameter("targetBundleId", targetBundleId);
            // The three optional values are sent only when non-null, so a null leaves the
            // parameter out of the query instead of sending an empty value.
            if(imageName != null) {
                restletService.addQueryParameter("imageName", imageName);
            }
            if(splitGroup != null) {
                restletService.addQueryParameter("splitGroup", splitGroup);
            }
            if(affiliateRedirectUrl != null) {
                restletService.addQueryParameter("redirectURL", affiliateRedirectUrl);
            }
            String response = restletService.get(String.class);
            // A missing response body is reported as an empty string, so callers never receive
            // null from this method.
            return (response == null) ? "" : response;
        }catch(ResourceException e){
            OffersLog.e(LOG_TAG, "Failed to store event [" + trackingId+"]["+sourceBundleId+"]["+targetBundleId+"]");
            throw e;
        }
    }
}

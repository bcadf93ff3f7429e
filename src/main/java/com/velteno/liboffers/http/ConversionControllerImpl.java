/*
 * Sends conversion start and store events to a tracking server through a REST service controller,
 * and reports each call's outcome by filling in the caller's callback container. Each post checks
 * its arguments, builds a fresh service controller for the current server URL, and makes a
 * blocking call. It then maps the result, an exception, or a 404 status onto the container's
 * success, result and reason. The server URL is the only setting carried between posts; changing
 * it re-initialises any existing controller and is used by the next post.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.http.REST.ConversionRESTService;
import com.velteno.liboffers.http.REST.Restlet.ConversionRestletServiceController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;

import org.androidannotations.annotations.EBean;
import org.restlet.resource.ResourceException;

import java.net.HttpURLConnection;

@EBean
public class ConversionControllerImpl implements ConversionController {
    /**
     * Holds the controller built by the most recent post; it is null until the first post, so
     * updateConversionServerUrl has no controller to re-initialise before then.
     */
    private ConversionRESTService conversionRESTServiceController;
    private String conversionServerUrl;

    public ConversionControllerImpl() {
        conversionServerUrl = "http://tracker.example/tracker/";
    }

    private void createRESTServiceController() {
        conversionRESTServiceController = new ConversionRestletServiceController();
        conversionRESTServiceController.initialiseWithURL(conversionServerUrl);
    }

    @Override
    public void updateConversionServerUrl(String url) {
        // compareTo returns 0 only for equal strings, so passing the current URL changes nothing;
        // a null url throws NullPointerException here.
        if(url.compareTo(conversionServerUrl) != 0) {
            if(conversionRESTServiceController != null) {
                conversionRESTServiceController.initialiseWithURL(url);
            }
            conversionServerUrl = url;
        }
    }

    @Override
    public void postStartEvent(CallbackContainer<ConversionResponse> callbackContainer, String trackingId, String targetBundleId) {
        if(callbackContainer == null) {
            throw new IllegalArgumentException("No callbackContainer");
        }
        if(trackingId == null || trackingId.isEmpty()) {
            throw new IllegalArgumentException("No trackingId");
        }
        if(targetBundleId == null || targetBundleId.isEmpty()) {
            throw new IllegalArgumentException("No target bundle ID");
        }

        // Recreate the service controller with the current server URL
        createRESTServiceController();

        ConversionResponse result = null;
        // statusCode stays 0 unless the call fails with a ResourceException, so only that
        // exception can select the 404 branch below.
        int statusCode = 0;
        try {
            result = conversionRESTServiceController.startEvent(trackingId, targetBundleId);
        } catch(Throwable t) {
            if(t instanceof ResourceException) {
                statusCode = ((ResourceException)t).getStatus().getCode();
            }
            // The exception message is recorded for any throwable; each success branch below
            // clears it again.
            callbackContainer.setReason(t.getLocalizedMessage());
        }

        // A 404 is treated as a success with no result
        if(statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            callbackContainer.setSuccess(true);
            callbackContainer.setReason(null);
            callbackContainer.setResult(null);
        } else if (result == null) {
            callbackContainer.setSuccess(false);
            callbackContainer.setResult(null);
        } else {
            callbackContainer.setSuccess(true);
            callbackContainer.setResult(result);
            callbackContainer.setReason(null);
        }
    }

    @Override
    public void postStoreEvent(CallbackContainer<String> callbackContainer, String trackingId, String sourceBundleId, String targetBundleId, String imageName, String splitGroup, String affiliateRedirectUrl) {
        if(callbackContainer == null) {
            throw new IllegalArgumentException("No callbackContainer");
        }
        if(trackingId == null || trackingId.isEmpty()) {
            throw new IllegalArgumentException("No trackingId");
        }
        if(targetBundleId == null || targetBundleId.isEmpty()) {
            throw new IllegalArgumentException("No target bundle ID");
        }
        if(sourceBundleId == null || sourceBundleId.isEmpty()) {
            throw new IllegalArgumentException("No source bundle ID");
        }

        // Recreate the service controller with the current server URL
        createRESTServiceController();

        String result = null;
        try {
            // There is no 404 case for store events, so any exception or null result counts as
            // failure; imageName, splitGroup and affiliateRedirectUrl are not checked and are
            // passed on as given, possibly null.
            result = conversionRESTServiceController.storeEvent(trackingId, sourceBundleId, targetBundleId, imageName, splitGroup, affiliateRedirectUrl);
        } catch(Throwable t) {
            callbackContainer.setReason(t.getLocalizedMessage());
        }
        if(result == null) {
            callbackContainer.setSuccess(false);
            callbackContainer.setResult(null);
        } else {
            callbackContainer.setSuccess(true);
            callbackContainer.setResult(result);
            callbackContainer.setReason(null);
        }
    }
}

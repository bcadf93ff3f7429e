/*
 * Downloads the offers feed for one app installation and works out how long the result may be
 * cached. The constructor checks that every request value that becomes a path segment is
 * non-empty, and it configures the global Restlet Engine. downloadOfferData then rebuilds the URL
 * from the base URL plus twelve segments and GETs it as JSON into an OfferDataContainer. It pairs
 * that container with an expiry time read from the response's Cache-Control header, falling back
 * to thirty minutes when the header can't be read.
 */
package com.velteno.liboffers.http.REST.Restlet;

import com.velteno.liboffers.http.OfferDataRequestParameters;
import com.velteno.liboffers.http.REST.OfferDataDownloadResult;
import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.liboffers.http.utils.HTTPUtils;
import com.velteno.liboffers.model.OfferDataContainer;
import com.velteno.liboffers.utils.OffersLog;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.restlet.engine.Engine;
import org.restlet.data.Header;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;
import org.restlet.util.Series;

public class OfferDataRestletServiceController implements OfferDataRESTService {
    private static final String LOG_TAG = "OfferDataRestletServiceController";
    /**
     * Restlet stores the raw HTTP response headers as a Series<Header> in the response attributes
     * under this key.
     */
    static final String RESTLET_ATTRIBUTES_HEADERS = "org.restlet.http.headers";

    private final ClientResource restletService;

    private static final String URL_SEGMENT_OFFERS = "offers";
    private static final String URL_SEGMENT_OFFERS_FEED = "offersfeed";
    private final OfferDataRequestParameters requestParams;
    /**
     * Thirty minutes in milliseconds, 1,800,000, used whenever no expiry can be derived from the
     * response.
     */
    public static final Long DEFAULT_OFFERS_CONFIG_CACHE_EXPIRATION_TIME_MILLIS = TimeUnit.MINUTES.toMillis(30L);

    public OfferDataRestletServiceController(OfferDataRequestParameters requestParameters) {
        this(requestParameters, new ClientResource(requestParameters.baseUrl));
    }

    /**
     * Takes the ClientResource as a parameter so a prepared resource can be supplied in place of
     * one built from baseUrl. The ten checks cover every request value that setupSegments adds to
     * the path; baseUrl itself is not checked here.
     */
    OfferDataRestletServiceController(OfferDataRequestParameters requestParameters, ClientResource restletService) {
        if(requestParameters.uname == null || requestParameters.uname.isEmpty()) throw new IllegalArgumentException("Invalid uname");
        if(requestParameters.userId == null || requestParameters.userId.isEmpty()) throw new IllegalArgumentException("Invalid userId");
        if(requestParameters.bundleId == null || requestParameters.bundleId.isEmpty()) throw new IllegalArgumentException("Invalid bundleId");
        if(requestParameters.bundleVersion == null || requestParameters.bundleVersion.isEmpty()) throw new IllegalArgumentException("Invalid bundle version");
        if(requestParameters.screenSize == null || requestParameters.screenSize.isEmpty()) throw new IllegalArgumentException("Invalid screenSize");
        if(requestParameters.sdk == null || requestParameters.sdk.isEmpty()) throw new IllegalArgumentException("invalid sdk");
        if(requestParameters.apiVersion == null || requestParameters.apiVersion.isEmpty()) throw new IllegalArgumentException("Invalid api version");
        if(requestParameters.storeType == null || requestParameters.storeType.isEmpty()) throw new IllegalArgumentException("Invalid store");
        if(requestParameters.countryCode == null || requestParameters.countryCode.isEmpty()) throw new IllegalArgumentException("Invalid country code");
        if(requestParameters.languageCode == null || requestParameters.languageCode.isEmpty()) throw new IllegalArgumentException("Invalid language code");

        this.requestParams = requestParameters;
        OffersLog.d(LOG_TAG, "initialising Restlet with URL: " + this.requestParams.baseUrl);
        OffersLog.d(LOG_TAG, "Converters: " + Engine.getInstance().getRegisteredConverters());
        Engine.getInstance().getRegisteredConverters().add(new JacksonConverter());
        // Clearing the registered clients before adding HttpClientHelper makes it the only HTTP
        // connector in the process-wide Engine, which every ClientResource uses.
        Engine.getInstance().getRegisteredClients().clear();

        Engine.getInstance().getRegisteredClients().add(new HttpClientHelper(null));
        this.restletService = restletService;
        OffersLog.d(LOG_TAG, "Retry attempts:'" + this.restletService.getRetryAttempts());
        OffersLog.d(LOG_TAG, "Retry delay:'" + this.restletService.getRetryDelay());

    }

    @Override
    public OfferDataDownloadResult downloadOfferData() {
        try {
            // Segments are appended to the base URL afresh on each call, so a retry asks for the
            // same path.
            restletService.setReference(requestParams.baseUrl);
            setupSegments();
            OffersLog.d(LOG_TAG, "Requesting offer data");
            // The Jackson converter registered in the constructor turns the JSON body into the
            // container. A null result is treated as a failure rather than returned.
            final OfferDataContainer data = restletService.get(OfferDataContainer.class);
            if(data == null) {
                throw new IllegalStateException("Failed to convert downloaded offer data to JSON representation");
            }
            OffersLog.d(LOG_TAG, "Data: " + data);

            // This is read after the GET because the headers come from the response just received.
            final Long cacheExpiryTime = determineCacheExpiry();
            return new OfferDataDownloadResult(data, cacheExpiryTime);
        }catch(ResourceException e) {
            OffersLog.e(LOG_TAG, "Failed to download offers: " + e);
            throw e;
        }
    }

    /**
     * Order matters: the segments form the path
     * offers/offersfeed/apiVersion/uname/sdk/bundleId/bundleVersion/screenSize/languageCode/storeType/countryCode/userId,
     * and reordering them requests a different URL.
     */
    private void setupSegments() {
        restletService.addSegment(URL_SEGMENT_OFFERS);
        restletService.addSegment(URL_SEGMENT_OFFERS_FEED);
        restletService.addSegment(requestParams.apiVersion);
        restletService.addSegment(requestParams.uname);
        restletService.addSegment(requestParams.sdk);
        restletService.addSegment(requestParams.bundleId);
        restletService.addSegment(requestParams.bundleVersion);
        restletService.addSegment(requestParams.screenSize);
        restletService.addSegment(requestParams.languageCode);
        restletService.addSegment(requestParams.storeType);
        restletService.addSegment(requestParams.countryCode);
        restletService.addSegment(requestParams.userId);
    }

    /**
     * Any failure while reading or parsing the header yields the default. One such case is a
     * response with no headers attribute, where the loop in findCacheControlHeader throws on a
     * null series. The method is package-private and relies on the response left by the latest
     * request on the shared resource.
     */
    Long determineCacheExpiry() {
        Long cacheExpiry;
        try {
            final String headerValue = getCacheControlHeaderFromAttributes(restletService.getResponseAttributes());
            cacheExpiry = HTTPUtils.extractCacheExpiryTimeFromCacheControlHeader(headerValue);
        } catch(Throwable e){
            //If there's any problem just log and use default:
            OffersLog.w(LOG_TAG, "Failed to obtain cache expiry time from cache-control header: "+e);
            cacheExpiry = DEFAULT_OFFERS_CONFIG_CACHE_EXPIRATION_TIME_MILLIS;
        }
        return cacheExpiry;
    }

    @SuppressWarnings("unchecked")
    private String getCacheControlHeaderFromAttributes(Map<String, Object> attributes){
        // The cast is unchecked because attributes are stored as Object; a value of another type
        // would throw ClassCastException, which determineCacheExpiry catches.
        Series<Header> responseHeaders = (Series<Header>) attributes.get(RESTLET_ATTRIBUTES_HEADERS);
        return findCacheControlHeader(responseHeaders);
    }

    /**
     * Header names are matched ignoring case, as HTTP defines them, and the first match wins.
     * Returns null when no Cache-Control header is present.
     */
    private String findCacheControlHeader(Series<Header> responseHeaders){
        String cacheControl = null;
        for (final Header responseHeader : responseHeaders) {
            if (responseHeader.getName().equalsIgnoreCase("Cache-Control")) {
                cacheControl = responseHeader.getValue();
                break;
            }
        }
        return cacheControl;
    }
}

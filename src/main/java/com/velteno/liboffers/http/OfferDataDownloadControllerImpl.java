/*
 * Downloads offer data on a background thread and hands the outcome to a weakly held listener on
 * the main looper. The public entry builds request parameters from the context, base URL, store
 * type and the user's UUID. The package-private overload then creates a new REST service
 * controller for those parameters and makes up to two blocking attempts. A result without an offer
 * data container counts as a failure and is reported with the last exception message. The
 * listener, service controller and failure reason are instance fields, so downloads running at the
 * same time on one instance share them.
 */
package com.velteno.liboffers.http;

import android.content.Context;
import android.os.Handler;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.http.REST.OfferDataDownloadResult;
import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.liboffers.http.REST.Restlet.OfferDataRestletServiceController;
import com.velteno.liboffers.user.UuidManager;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class OfferDataDownloadControllerImpl implements OfferDataDownloadController {

    /**
     * A weak reference, so a listener that has been garbage collected is skipped with a log
     * message instead of being called.
     */
    private WeakReference<OfferDataDownloadControllerListener> listener = new WeakReference<OfferDataDownloadControllerListener>(null);

    private OfferDataRESTService offerDataRESTServiceController = null;

    @RootContext
    Context context;

    @Bean
    UuidManager uuidManager;

    /**
     * Message of the last exception thrown during this download's attempts. It is reset when a
     * download starts, so a null result without an exception reports null.
     */
    private String downloadFailedReason;

    @Override
    @Background
    public void downloadOfferData(String baseUrl, OfferSession.StoreType storeType, OfferDataDownloadControllerListener listener) {
        // Any error ends here and is reported as a failure to this call's listener, including an
        // unrecognised store type. A null listener replaces the last one, so its failure is
        // only logged.
        setListener(listener);
        try {
            // Build the request parameters
            OfferDataRequestParameters requestParameters = buildRequestParameters(baseUrl, storeType);

            // Do the (blocking) call
            downloadOfferData(requestParameters, listener);
        } catch (Throwable t) {
            onOfferDataDownloadFailed("Error downloading Offer data: " + t);
        }
    }

    /**
     * Runs on the calling thread; a null listener throws, which the public entry catches and
     * reports as a failure to the listener it already set.
     */
    void downloadOfferData(OfferDataRequestParameters requestParameters, OfferDataDownloadControllerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Invalid Listener");
        }

        // Set the listener for callbacks
        setListener(listener);

        // Set up the REST Service Controller
        createRESTServiceController(requestParameters);

        // Download the offer data
        OfferDataDownloadResult result = doDownloadOfferData();
        // Uses the same test as the retry loop, so reaching the failure branch means both attempts
        // gave nothing usable.
        if (result == null || result.getOfferDataContainer() == null) {
            onOfferDataDownloadFailed(downloadFailedReason);
        } else {
            onOfferDataDownloaded(requestParameters.baseUrl, result);
        }
    }

    private void setListener(OfferDataDownloadControllerListener listener) {
        this.listener = new WeakReference<OfferDataDownloadControllerListener>(listener);
    }

    private void createRESTServiceController(OfferDataRequestParameters requestParameters) {
        offerDataRESTServiceController = new OfferDataRestletServiceController(requestParameters);
    }

    private OfferDataRequestParameters buildRequestParameters(String baseUrl, OfferSession.StoreType storeType) {
        return new OfferDataRequestParameters(context, baseUrl, storeType, uuidManager.getUuid());
    }

    // At most two attempts, then give up
    private OfferDataDownloadResult doDownloadOfferData() {
        int attemptCount = 1;
        OfferDataDownloadResult result = null;
        downloadFailedReason = null;
        do {
            try {
                result = offerDataRESTServiceController.downloadOfferData();
            } catch (Throwable t) {
                OffersLog.e("Offers", "Error downloading offer data (attempt " + (attemptCount+1) + "): " + t);
                downloadFailedReason = t.getLocalizedMessage();
            }
        } while (++attemptCount < 3 && (result == null || result.getOfferDataContainer() == null));
        return result;
    }

    private void onOfferDataDownloaded(final String baseUrl, final OfferDataDownloadResult result) {
        try {
            OffersLog.d("Offers", "Offer data download complete [URL " + baseUrl + "]");

            // The listener is read once and captured by the runnable, so the posted callback
            // reaches this listener even if a later download replaces the field first.
            final OfferDataDownloadControllerListener listener = this.listener.get();
            if (listener != null) {
                OffersLog.d("Offers", "Informing handler of offer data download finished");
                Runnable execute = new Runnable() {
                    @Override
                    public void run() {
                        listener.offerDataDownloaded(result.getOfferDataContainer().getData(), result.getCacheExpiryTime());
                    }
                };
                // Posting to a Handler on the main looper moves the callback from the background
                // thread to the main thread.
                Handler handler = new Handler(context.getMainLooper());
                handler.post(execute);
            } else {
                OffersLog.d("Offers", "Listener not available after offer data download completion");
            }
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error occurred whilst calling onOfferDataDownloaded: " + t);
        }
    }

    private void onOfferDataDownloadFailed(final String reason) {
        try {
            OffersLog.d("Offers", "Failed to download offer data [reason " + reason + "]");

            final OfferDataDownloadControllerListener listener = this.listener.get();
            if (listener != null) {
                OffersLog.d("Offers", "Informing listener of offer data download ");
                Runnable execute = new Runnable() {
                    @Override
                    public void run() {
                        // reason may be null when both attempts returned nothing usable without
                        // throwing.
                        listener.offerDataDownloadFailed(reason);
                    }
                };
                Handler handler = new Handler(context.getMainLooper());
                handler.post(execute);
            } else {
                OffersLog.d("Offers", "Listener not available after offer data download completion");
            }
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error occurred whilst calling onOfferDataDownloadFailed: " + t);
        }
    }
}

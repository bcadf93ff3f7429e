/*
 * Downloads the terms configuration on the caller's thread, making up to three attempts, and
 * reports the outcome to a weakly held listener. downloadTermsConfiguration registers the
 * listener, builds a new Restlet service for the given parameters and runs the retry loop. It then
 * reports success or failure. Exceptions raised along the way become failure callbacks. The config
 * from the last success and the most recent error message stay in fields between calls.
 */
package com.velteno.libterms.http;

import com.velteno.libterms.http.REST.Restlet.TermsConfigurationRestletServiceController;
import com.velteno.libterms.http.REST.TermsConfigurationRESTService;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.utils.TermsLog;

import java.lang.ref.WeakReference;

/**
 * Synchronous: the download, its attempts and the listener callbacks all run on the caller's
 * thread.
 */
public final class TermsConfigurationDownloadControllerImpl implements TermsConfigurationDownloadController
{
    // Internal
    private WeakReference<TermsConfigControllerListener> listenerRef = new WeakReference<TermsConfigControllerListener>(null);
    /**
     * Set only on success; a failed download leaves the previous config in place.
     */
    private TermsConfig termsConfig;
    /**
     * Overwritten by each failed attempt, so it holds the message of the most recent exception.
     */
    private String errorMessage;
    private TermsConfigurationRESTService restService = null;

    @Override
    public void downloadTermsConfiguration(final TermsConfigurationRequestParameters params, final TermsConfigControllerListener listener)
    {
        try {
            downloadAndNotify(params, listener);
        } catch (Throwable e) {
            // A null listener ends up here, and the failure then goes to the listener from an
            // earlier call, or nowhere on the first call. An exception thrown by the listener's
            // termsDownloaded also ends up here, so that listener then receives
            // termsDownloadFailed as well.
            onDownloadFailed(e.getLocalizedMessage());
        }
    }

    private void downloadAndNotify(final TermsConfigurationRequestParameters params, final TermsConfigControllerListener listener)
    {
        setListener(listener);
        createRestService(params);
        final TermsConfigurationDownloadResult downloadedTerms = downloadWithRetries();
        // A null result means every attempt threw; errorMessage then holds the last exception's
        // message.
        if (downloadedTerms != null && downloadedTerms.termsConfiguration != null) {
            onDownloadSucceeded(params.endpoint, downloadedTerms);
        }
        else {
            // Also reached when attempts returned a result without a config; errorMessage may then
            // be null or left over from an earlier attempt.
            onDownloadFailed(errorMessage);
        }
    }

    private void setListener(final TermsConfigControllerListener listener)
    {
        if (listener == null) {
            throw new IllegalArgumentException("Invalid Listener");
        }
        listenerRef = new WeakReference<TermsConfigControllerListener>(listener);
    }

    private void createRestService(final TermsConfigurationRequestParameters params)
    {
        // A fresh service per call, so each download uses the current parameters; its constructor
        // also re-registers the Restlet engine converter and client.
        restService = new TermsConfigurationRestletServiceController(params);
    }

    private TermsConfigurationDownloadResult downloadWithRetries()
    {
        TermsConfigurationDownloadResult downloadedTerms = null;
        int attempts = 0;
        // At most 3 attempts, repeated while no result with a config came back.
        do {
            try {
                // Example: if attempt 1 throws and attempt 2 returns a config, the loop ends with
                // attempts at 2 and returns that result.
                downloadedTerms = restService.downloadConfiguration();
            } catch (Throwable e) {
                TermsLog.e("Terms", "Error downloading terms configuration (attempt " + (attempts + 1) + "): " + e);
                errorMessage = e.getLocalizedMessage();
            }
            attempts++;
        } while (attempts < 3 && (downloadedTerms == null || downloadedTerms.termsConfiguration == null));
        return downloadedTerms;
    }

    private void onDownloadSucceeded(final String endpoint, final TermsConfigurationDownloadResult result)
    {
        TermsLog.d("Terms", "Terms configuration download complete [URL " + endpoint + "]");
        termsConfig = result.termsConfiguration;
        notifyTermsDownloaded();
    }

    private void onDownloadFailed(final String errorMsg)
    {
        errorMessage = errorMsg;
        notifyTermsDownloadFailed();
    }

    private void notifyTermsDownloaded()
    {
        final TermsConfigControllerListener listener = listenerRef.get();
        if (listener != null) {
            listener.termsDownloaded(termsConfig);
        }
    }

    private void notifyTermsDownloadFailed()
    {
        final TermsConfigControllerListener listener = listenerRef.get();
        if (listener != null) {
            listener.termsDownloadFailed(errorMessage);
        }
    }

    @Override
    public TermsConfig getCurrentTermsConfig()
    {
        return termsConfig;
    }
}

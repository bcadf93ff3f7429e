/*
 * Adapts the synchronous download controller to AsyncTask. The download runs in doInBackground
 * with this task as the controller's listener, and its outcome is caught in fields. onPostExecute
 * then passes success or failure to the real listener on the main thread.
 */
package com.velteno.libterms.http;

import android.os.AsyncTask;

import com.velteno.libterms.model.TermsConfig;

/**
 * Runs the synchronous TermsConfigurationDownloadControllerImpl off the main thread and reports
 * its outcome to the listener on the main thread.
 */
final class TermsConfigurationAsyncTask extends AsyncTask<TermsConfigurationRequestParameters, Void, TermsConfig>
                                        implements TermsConfigurationDownloadController.TermsConfigControllerListener
{
    private final TermsConfigurationDownloadController.TermsConfigControllerListener listener;
    private TermsConfig downloadedConfig;
    private String errorMessage;

    TermsConfigurationAsyncTask(final TermsConfigurationDownloadController.TermsConfigControllerListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TermsConfig doInBackground(final TermsConfigurationRequestParameters... params)
    {
        // Only the first parameter is used, so execute needs at least one. The controller must
        // call back before it returns, because downloadedConfig is read straight afterwards.
        new TermsConfigurationDownloadControllerImpl().downloadTermsConfiguration(params[0], this);
        return downloadedConfig;
    }

    @Override
    protected void onPostExecute(final TermsConfig config)
    {
        // A null config, whether from a failure or from a download that delivered null, is
        // reported as a failure with the stored message.
        if (config != null) {
            listener.termsDownloaded(config);
        }
        else {
            listener.termsDownloadFailed(errorMessage);
        }
    }

    @Override
    public void termsDownloaded(final TermsConfig config)
    {
        downloadedConfig = config;
    }

    @Override
    public void termsDownloadFailed(final String errorMessage)
    {
        this.errorMessage = errorMessage;
    }
}

/*
 * Starts a terms configuration download through TermsConfigurationAsyncTask and relays its result
 * to the caller's listener. The controller passes itself to the task as its listener. It stores a
 * downloaded config for getCurrentTermsConfig and forwards each callback to the caller's listener.
 * That listener is held only weakly, so once it has been garbage collected it receives nothing.
 * When the Activity is still reachable the task is started through its runOnUiThread; otherwise it
 * is started directly on the calling thread.
 */
package com.velteno.libterms.http;

import android.app.Activity;

import com.velteno.libterms.model.TermsConfig;

import java.lang.ref.WeakReference;

final public class TermsConfigurationDownloadControllerAsyncImpl implements TermsConfigurationDownloadController.TermsConfigControllerListener,
                                                                            TermsConfigurationDownloadController
{
    // Internal
    private WeakReference<TermsConfigurationDownloadController.TermsConfigControllerListener> listenerRef;
    /**
     * Held weakly so the controller does not keep the Activity alive.
     */
    private final WeakReference<Activity> activityRef;
    private TermsConfig termsConfig;

    public TermsConfigurationDownloadControllerAsyncImpl(final Activity activity)
    {
        activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void downloadTermsConfiguration(final TermsConfigurationRequestParameters params,
                                           final TermsConfigControllerListener listener)
    {
        if (listener == null) {
            throw new IllegalArgumentException("No listener");
        }
        // Replaced on every call, so the latest listener also receives callbacks from earlier
        // downloads that are still running.
        listenerRef = new WeakReference<TermsConfigControllerListener>(listener);
        final Activity activity = activityRef.get();
        if (activity == null) {
            // Passing this rather than the caller's listener lets the controller record the config
            // before forwarding it.
            downloadInBackground(this, params);
        }
        else {
            downloadOnActivityThread(activity, this, params);
        }
    }

    private void downloadInBackground(final TermsConfigControllerListener listener, final TermsConfigurationRequestParameters params)
    {
        new TermsConfigurationAsyncTask(listener).execute(params);
    }

    private void downloadOnActivityThread(final Activity activity, final TermsConfigControllerListener listener, final TermsConfigurationRequestParameters params)
    {
        // The task's execute call is posted to the UI thread, where AsyncTask expects to be
        // started.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                downloadInBackground(listener, params);
            }
        });
    }

    @Override
    public TermsConfig getCurrentTermsConfig()
    {
        return termsConfig;
    }

    @Override
    public void termsDownloadFailed( final String errorMessage )
    {
        final TermsConfigControllerListener listener = listenerRef.get();
        if (listener != null) {
            listener.termsDownloadFailed(errorMessage);
        }
    }

    @Override
    public void termsDownloaded( final TermsConfig config )
    {
        // Stored before notifying, so getCurrentTermsConfig already returns the new config inside
        // the listener's callback.
        termsConfig = config;
        final TermsConfigControllerListener listener = listenerRef.get();
        if (listener != null) {
            listener.termsDownloaded(config);
        }
    }
}

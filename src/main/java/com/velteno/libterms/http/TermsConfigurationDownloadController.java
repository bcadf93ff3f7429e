/*
 * Contract for fetching the terms config. downloadTermsConfiguration reports the outcome through
 * the listener's termsDownloaded or termsDownloadFailed, and getCurrentTermsConfig gives the
 * latest config afterwards.
 */
package com.velteno.libterms.http;

import com.velteno.libterms.model.TermsConfig;

/**
 * Fetches the terms config and reports it, or the reason it could not be fetched, to a listener.
 */
public interface TermsConfigurationDownloadController
{
    interface TermsConfigControllerListener
    {
        void termsDownloaded(TermsConfig config);
        void termsDownloadFailed(String errorMessage);
    }

    void downloadTermsConfiguration(TermsConfigurationRequestParameters params, TermsConfigControllerListener listener);

    /**
     * The last config downloaded, or null.
     */
    TermsConfig getCurrentTermsConfig();
}

/*
 * Performs the config download on the calling thread and returns the config wrapped in a
 * TermsConfigurationDownloadResult.
 */
package com.velteno.libterms.http.REST;

import com.velteno.libterms.http.TermsConfigurationDownloadResult;

public interface TermsConfigurationRESTService
{
    /**
     * Synchronous; throws when the download fails.
     */
    TermsConfigurationDownloadResult downloadConfiguration();
}

/*
 * Carries a downloaded config out of the REST service. The reference is fixed at construction and
 * may be null.
 */
package com.velteno.libterms.http;

import com.velteno.libterms.model.TermsConfig;

public final class TermsConfigurationDownloadResult
{
    public final TermsConfig termsConfiguration;

    public TermsConfigurationDownloadResult(final TermsConfig termsConfiguration)
    {
        this.termsConfiguration = termsConfiguration;
    }
}

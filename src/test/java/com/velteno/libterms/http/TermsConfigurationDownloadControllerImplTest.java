/*
 * Drives TermsConfigurationDownloadControllerImpl against TermsTestServer to check its retry rule:
 * a failed attempt is repeated on the same URI up to three attempts in all, and the listener then
 * receives either the parsed config or a failure message. download builds the request parameters
 * from freshly loaded SharedData, and the listener fields record the outcome. The asserts follow
 * download directly with no waiting, so these tests need the listener to have been called by the
 * time it returns.
 */
package com.velteno.libterms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.velteno.SdkTestRunner;
import com.velteno.libterms.Terms.TermsComplianceLevel;
import com.velteno.libterms.TermsTestServer;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.model.TermsConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(SdkTestRunner.class)
public class TermsConfigurationDownloadControllerImplTest {
    private TermsTestServer server;
    private TermsConfig downloaded;
    private String failure;
    private final TermsConfigurationDownloadController.TermsConfigControllerListener listener =
            new TermsConfigurationDownloadController.TermsConfigControllerListener() {
                public void termsDownloaded(TermsConfig config) { downloaded = config; }
                public void termsDownloadFailed(String errorMessage) { failure = errorMessage; }
            };

    @Before
    public void setUp() throws Exception {
        server = new TermsTestServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void download() {
        SharedData sharedData = new SharedData(RuntimeEnvironment.getApplication());
        sharedData.loadStoredConfig();
        new TermsConfigurationDownloadControllerImpl().downloadTermsConfiguration(new TermsConfigurationRequestParameters(
                RuntimeEnvironment.getApplication(), sharedData, "http://terms.example", true,
                TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE), listener);
    }

    @Test
    public void failedAttemptsAreRetriedOnTheSamePath() {
        // Two 500s followed by the default 200 make the third attempt succeed, and the default
        // body's version 3 reaches downloaded.
        server.statuses.addAll(List.of(500, 500));
        download();
        assertEquals(3, server.requests.size());
        // All three recorded URIs are the same string, so a retry changes neither the path nor the
        // query.
        assertEquals(1, server.requests.stream().distinct().count());
        assertEquals(3, downloaded.getVersion().intValue());
        assertNull(failure);
    }

    @Test
    public void failureIsReportedAfterThreeAttempts() {
        // Three 500s use up every attempt.
        server.statuses.addAll(List.of(500, 500, 500));
        // An unparsable body means no attempt can yield a config, even if the controller reads the
        // body of a 500 answer.
        server.body = "not json";
        download();
        assertEquals(3, server.requests.size());
        assertNull(downloaded);
        assertNotNull(failure);
    }
}

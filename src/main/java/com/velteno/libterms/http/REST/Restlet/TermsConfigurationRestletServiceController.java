/*
 * Downloads the terms configuration with a Restlet client. downloadConfiguration resets the
 * resource to the bare endpoint and appends the request parameters as path segments. It then sets
 * the accept-language preference and issues a GET whose body the registered Jackson converter
 * turns into a TermsConfig. The constructor changes the process-wide Restlet Engine, so the
 * converter and client-connector setup applies beyond this instance. A body that cannot be
 * converted raises IllegalStateException, and a ResourceException is logged and rethrown to the
 * caller.
 */
package com.velteno.libterms.http.REST.Restlet;

import com.velteno.libterms.config.ServerConfig;
import com.velteno.libterms.http.REST.TermsConfigurationRESTService;
import com.velteno.libterms.http.TermsConfigurationDownloadResult;
import com.velteno.libterms.http.TermsConfigurationRequestParameters;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.utils.TermsLog;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.ClientInfo;
import org.restlet.data.Language;
import org.restlet.data.Preference;
import org.restlet.engine.Engine;
import org.restlet.ext.httpclient.HttpClientHelper;
import org.restlet.ext.jackson.JacksonConverter;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

final public class TermsConfigurationRestletServiceController implements TermsConfigurationRESTService
{
    private final TermsConfigurationRequestParameters requestParameters;
    private final ClientResource clientResource;

    public TermsConfigurationRestletServiceController(final TermsConfigurationRequestParameters requestParameters)
    {
        // One ClientResource is built from the endpoint and reused for every download made by this
        // controller.
        this(requestParameters, new ClientResource(requestParameters.endpoint));
    }

    private TermsConfigurationRestletServiceController( final TermsConfigurationRequestParameters params, final ClientResource clientResource )
    {
        // General restlet setup
        requestParameters = params;
        Engine.getInstance().getRegisteredConverters().add(new JacksonConverter());
        // Clearing first leaves the HttpClient helper as the only client connector the engine can
        // pick for requests.
        Engine.getInstance().getRegisteredClients().clear();
        Engine.getInstance().getRegisteredClients().add(new HttpClientHelper(null));

        // Restlet
        this.clientResource = clientResource;
    }

    @Override
    public TermsConfigurationDownloadResult downloadConfiguration()
    {
        try {
            // Segments are appended to the endpoint afresh on each call.
            clientResource.setReference(requestParameters.endpoint);
            addUrlSegments();
            setAcceptLanguageHeader();
            // The call blocks until the response arrives; a null result means the body could not
            // be converted to TermsConfig.
            TermsConfig termsConfig = clientResource.get(TermsConfig.class);
            if (termsConfig == null) {
                throw new IllegalStateException("Failed to convert downloaded config data to JSON representation");
            }
            TermsLog.d("TermsConfigurationRestletServiceController", "Data: " + termsConfig);
            return new TermsConfigurationDownloadResult(termsConfig);
        }
        catch (ResourceException e) {
            TermsLog.e("TermsConfigurationRestletServiceController", "Failed to download terms: " + e);
            // Rethrown so that the caller's retry loop sees the attempt as failed.
            throw e;
        }
    }

    private void addUrlSegments()
    {
        // Segment order fixes the URL path: getLatest, country, accepted version, SDK string, app
        // id, platform, preCOPPA, age, compliance level. The toString calls need non-null
        // currentVersion, preCOPPA and ageWhenAccepted, which the parameters constructor supplies
        // with defaults.
        clientResource.addSegment(ServerConfig.TERMS_CONFIG_PATH);
        clientResource.addSegment(requestParameters.countryCode);
        clientResource.addSegment(requestParameters.currentVersion.toString());
        clientResource.addSegment(requestParameters.sdkVersion);

        clientResource.addSegment(requestParameters.appId);
        clientResource.addSegment(requestParameters.platform);

        clientResource.addSegment(requestParameters.preCOPPA.toString());
        clientResource.addSegment(requestParameters.ageWhenAccepted.toString());
        clientResource.addSegment(requestParameters.complianceLevelString);
    }

    private void setAcceptLanguageHeader()
    {
        try {
            final ClientInfo clientInfo = clientResource.getClientInfo();
            // A single preference is built and set, replacing whatever accepted languages the
            // client info held before.
            final List<Preference<Language>> acceptedLanguages = new ArrayList<Preference<Language>>(1);
            acceptedLanguages.add(new Preference<Language>(new Language(requestParameters.acceptLanguage)));
            clientInfo.setAcceptedLanguages(acceptedLanguages);

            TermsLog.d("TermsConfigurationRestletServiceController", "Device language for HTTP 'accept-language' Header: " + requestParameters.acceptLanguage);
        } catch (Throwable e) {
            TermsLog.e("TermsConfigurationRestletServiceController", "Failed to set accept-language header");
        }
    }
}

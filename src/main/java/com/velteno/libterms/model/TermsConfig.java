/*
 * Jackson maps the terms config JSON onto this class through its getters and setters, skipping
 * unknown keys. SharedData uses the same mapping to store the last config as JSON and read it
 * back. The class is also Serializable, and toString lists every field for logging, printing a
 * null as the text null.
 */
package com.velteno.libterms.model;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Terms config data structure, as the config server sends it. All fields are boxed, so a key
 * missing from the JSON stays null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TermsConfig implements Serializable {

    private static final long serialVersionUID = 2157841562304938771L;

    private Integer version;
    /**
     * TermsActivity requires at least this age before accepting. It falls back to
     * ServerConfig.GLOBAL_MINIMUM_AGE when this is null.
     */
    private Integer ageRequired;
    private Boolean requiresTermsAccept;
    private Boolean requiresReaccept;
    /**
     * RealNameSensitivityImpl compares this with its country list, ignoring case. A null value
     * counts as not sensitive.
     */
    private String countryCode;
    private String termsUrl;
    private String privacyPolicyUrl;
    private String eulaUrl;

    @Override
    public String toString() {
        return "TermsConfig{" +
                "version=" + version +
                ", ageRequired=" + ageRequired +
                ", requiresTermsAccept=" + requiresTermsAccept +
                ", requiresReaccept=" + requiresReaccept +
                ", countryCode='" + countryCode + '\'' +
                ", termsUrl='" + termsUrl + '\'' +
                ", privacyPolicyUrl='" + privacyPolicyUrl + '\'' +
                ", eulaUrl='" + eulaUrl + '\'' +
                '}';
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getAgeRequired() {
        return ageRequired;
    }

    public void setAgeRequired(Integer ageRequired) {
        this.ageRequired = ageRequired;
    }

    public Boolean getRequiresTermsAccept() {
        return requiresTermsAccept;
    }

    public void setRequiresTermsAccept(Boolean requiresTermsAccept) {
        this.requiresTermsAccept = requiresTermsAccept;
    }

    public Boolean getRequiresReaccept() {
        return requiresReaccept;
    }

    public void setRequiresReaccept(Boolean requiresReaccept) {
        this.requiresReaccept = requiresReaccept;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    public void setTermsUrl(String termsUrl) {
        this.termsUrl = termsUrl;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public void setPrivacyPolicyUrl(String privacyPolicyUrl) {
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    public String getEulaUrl() {
        return eulaUrl;
    }

    public void setEulaUrl(String eulaUrl) {
        this.eulaUrl = eulaUrl;
    }
}

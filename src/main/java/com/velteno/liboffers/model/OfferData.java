/*
 * Jackson-parsed, Java-serializable holder of the feed's offer list and config; unknown JSON
 * fields are skipped.
 */
package com.velteno.liboffers.model;

import java.io.Serializable;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The offers feed: the offers in display order and the config they come with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferData implements Serializable {

    /**
     * Kept fixed so serialized copies still read back after compatible class changes; Offer and
     * OfferConfig must be serializable too, or writing fails when they are present.
     */
    private static final long serialVersionUID = 5165412946021475811L;

    /**
     * Null until it is set or parsed.
     */
    private List<Offer> offers;
    private OfferConfig config;

    @Override
    public String toString() {
        return "OfferData{" +
                "offers=" + offers +
                ", config=" + config +
                '}';
    }

    public List<Offer> getOffers() {
        return offers;
    }

    public void setOffers(List<Offer> offers) {
        this.offers = offers;
    }

    public OfferConfig getConfig() {
        return config;
    }

    public void setConfig(OfferConfig config) {
        this.config = config;
    }
}

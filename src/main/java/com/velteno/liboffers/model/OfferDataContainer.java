/*
 * Jackson maps the feed's top-level JSON object onto this class, ignoring every key but "data",
 * which stays null when absent. Being Serializable lets the parsed feed be stored whole.
 */
package com.velteno.liboffers.model;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The feed's top-level object, holding the offer data under "data".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferDataContainer implements Serializable {

    private static final long serialVersionUID = -2075301164837416512L;

    private OfferData data;

    @Override
    public String toString() {
        return "OfferDataContainer{" +
                "data=" + data +
                '}';
    }

    public OfferData getData() {
        return data;
    }

    public void setData(OfferData data) {
        this.data = data;
    }
}

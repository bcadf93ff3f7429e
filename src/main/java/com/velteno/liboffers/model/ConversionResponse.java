/*
 * Jackson data bean for the tracker's reply to a start event; unknown JSON fields are ignored
 * instead of failing the parse, and the getters and setters map the three string fields.
 */
package com.velteno.liboffers.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The tracker's answer to a start event: the game whose offer led to this install, and which
 * image and split group it showed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConversionResponse {

    private String sourceBundleId;
    private String imageName;
    private String splitGroup;

    @Override
    public String toString() {
        // Meant for logging; each value is quoted, so a null shows as 'null'.
        return "ConversionResponse{" +
                "sourceBundleId='" + sourceBundleId + '\'' +
                ", imageName='" + imageName + '\'' +
                ", splitGroup='" + splitGroup + '\'' +
                '}';
    }

    public String getSourceBundleId() {
        return sourceBundleId;
    }

    public void setSourceBundleId(String sourceBundleId) {
        this.sourceBundleId = sourceBundleId;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getSplitGroup() {
        return splitGroup;
    }

    public void setSplitGroup(String splitGroup) {
        this.splitGroup = splitGroup;
    }
}

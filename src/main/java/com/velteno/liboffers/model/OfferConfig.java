/*
 * Holds the offer settings as a bean of nullable boxed values, filled through its setters or by
 * Jackson, which skips any JSON key with no matching property because of the ignoreUnknown
 * annotation. A field left unset stays null, so callers must tell a missing value apart from a
 * supplied one. Two string fields are turned into enums on demand by the decoding getters. Each of
 * those getters falls back to a default constant for null or unrecognised text. The telemetry
 * stream string is read as a set of one-letter flags, and no field is validated or checked against
 * another.
 */
package com.velteno.liboffers.model;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Offer Config data structure
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferConfig implements Serializable {

    /**
     * Result type of getDecodedImageDownloadPolicy; NONE is also the fallback for a missing or
     * unrecognised policy string, so it cannot be told apart from an explicit "NONE".
     */
    public enum OfferImageDownloadPolicy {
        NONE,
        OFFER_ORDER,
        FIRST_IMAGE_PRIORITY
    }

    /**
     * Result type of getDecodedRotationAlgorithm; UNKNOWN is never matched by name and only comes
     * from a null or unrecognised string, and a constant added here is not decoded until a
     * matching branch is added there.
     */
    public enum RotationAlgorithm {
        UNKNOWN,
        ORDERED_LIST,
        ROUND_ROBIN,
        COMPLETELY_RANDOM,
        WEIGHTED_RANDOM
    }
	/**
	 * Kept fixed so that serialized instances stay readable, since Java serialization rejects a
	 * stream whose stored value differs from this one.
	 */
	private static final long serialVersionUID = -4659459355130365769L;
	
	/**
	 * All fields use boxed types so that a key absent from the source stays null rather than
	 * becoming 0 or false; unboxing any of them while null throws NullPointerException.
	 */
	private String gameName;
	private Boolean enforceOrder;
	private Integer numberOfOffersAutoReleased;
	private Integer numberOfOffersCornerTap;
	private Integer numberOfOffers;
	private Integer maxConcurrentImageDownloads;
	private String countryCode;
	/**
	 * Flag string tested by substring search, e.g. "ev" turns on the events and page-view streams
	 * but not conversion.
	 */
	private String telemetryStreams;
	private Integer telemetryThrottle;
	private Boolean greyBackground;
	private Boolean enableGreyBackgroundAfterAutoRelease;
	private String latestVersion;
	private Integer firstOfferWait;
	private String googleAccount;
	private Boolean disableEmbeddedAppStore;
	private Double bubbleSizeAdjust;
	private Double cornerPositionAdjust;
	/**
	 * Raw text kept as received; getDecodedRotationAlgorithm maps it to an enum.
	 */
	private String rotationAlgorithm;
	private String conversionServerUrl;
	private String webAppVersion;
	/**
	 * Raw text kept as received; getDecodedImageDownloadPolicy maps it to an enum.
	 */
	private String imageDownloadPolicy;

    @Override
    public String toString() {
        // String fields are wrapped in quotes, so an unset one prints as 'null' and looks the same
        // as the literal text null.
        return "OfferConfig{" +
                "gameName='" + gameName + '\'' +
                ", enforceOrder=" + enforceOrder +
                ", numberOfOffersAutoReleased=" + numberOfOffersAutoReleased +
                ", numberOfOffersCornerTap=" + numberOfOffersCornerTap +
                ", numberOfOffers=" + numberOfOffers +
                ", countryCode='" + countryCode + '\'' +
                ", telemetryStreams='" + telemetryStreams + '\'' +
                ", greyBackground=" + greyBackground +
                ", enableGreyBackgroundAfterAutoRelease=" + enableGreyBackgroundAfterAutoRelease +
                ", latestVersion='" + latestVersion + '\'' +
                ", firstOfferWait=" + firstOfferWait +
                ", googleAccount='" + googleAccount + '\'' +
                ", disableEmbeddedAppStore=" + disableEmbeddedAppStore +
                ", bubbleSizeAdjust=" + bubbleSizeAdjust +
                ", cornerPositionAdjust=" + cornerPositionAdjust +
                ", rotationAlgorithm='" + rotationAlgorithm + '\'' +
                ", conversionServerUrl='" + conversionServerUrl + '\'' +
                ", webAppVersion='" + webAppVersion + '\'' +
                ", imageDownloadPolicy='" + imageDownloadPolicy + '\'' +
                ", maxConcurrentImageDownloads='" + maxConcurrentImageDownloads + '\'' +
                '}';
    }

    /**
     * Null-tolerant substring test: an absent stream string disables every stream, and since a
     * flag may sit at any position, order and extra characters do not matter.
     */
    private boolean trueIfContains(String flag) {
        return (telemetryStreams != null) && telemetryStreams.contains(flag);
    }

    /**
     * The letters 'e', 'v' and 'o' select the three streams; with telemetryStreams set to "o" only
     * the conversion check returns true.
     */
    public boolean telemetryStreamsGoogleEventsEnabled() { return trueIfContains("e"); }
    public boolean telemetryStreamsGooglePageViewsEnabled() { return trueIfContains("v"); }
    public boolean telemetryStreamsConversionEnabled() { return trueIfContains("o"); }

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String _gameName) {
		gameName = _gameName;
	}

	public Boolean getEnforceOrder() {
		return enforceOrder;
	}

	public void setEnforceOrder(Boolean _enforceOrder) {
		enforceOrder = _enforceOrder;
	}

	public Integer getNumberOfOffersAutoReleased() {
		return numberOfOffersAutoReleased;
	}

	public void setNumberOfOffersAutoReleased(Integer _numberOfOffersAutoReleased) {
		numberOfOffersAutoReleased = _numberOfOffersAutoReleased;
	}

	public Integer getNumberOfOffersCornerTap() {
		return numberOfOffersCornerTap;
	}

	public void setNumberOfOffersCornerTap(Integer _numberOfOffersCornerTap) {
		numberOfOffersCornerTap = _numberOfOffersCornerTap;
	}

	public Integer getNumberOfOffers() {
		return numberOfOffers;
	}

	public void setNumberOfOffers(Integer _numberOfOffers) {
		numberOfOffers = _numberOfOffers;
	}
	
    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String _countryCode) {
        countryCode = _countryCode;
    }
    
    public String getTelemetryStreams() {
        return telemetryStreams;
    }

    public void setTelemetryStreams(String _telemetryStreams) {
        telemetryStreams = _telemetryStreams;
    }
    
    public Integer getTelemetryThrottle() {
        return telemetryThrottle;
    }

    public void setTelemetryThrottle(Integer _telemetryThrottle) {
        telemetryThrottle = _telemetryThrottle;
    }	
    
    public Boolean getGreyBackground() {
		return greyBackground;
	}

	public void setGreyBackground(Boolean _greyBackground) {
	    this.greyBackground = _greyBackground;
	}
	
	public Boolean getEnableGreyBackgroundAfterAutoRelease() {
		return enableGreyBackgroundAfterAutoRelease;
	}

	public void setEnableGreyBackgroundAfterAutoRelease(Boolean _enableGreyBackgroundAfterAutoRelease) {
	    this.enableGreyBackgroundAfterAutoRelease = _enableGreyBackgroundAfterAutoRelease;
	}
	
    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String version) {
        this.latestVersion = version;
    }
	
	public Integer getFirstOfferWait() {
	    return firstOfferWait;
	}

    public void setFirstOfferWait(Integer firstOfferWait) {
        this.firstOfferWait = firstOfferWait;
    }
    
    public String getGoogleAccount() {
        return googleAccount;
    }
    
    public void setGoogleAccount(String account) {
        this.googleAccount = account;
    }

    public Boolean getDisableEmbeddedAppStore() {
        return disableEmbeddedAppStore;
    }

    public void setDisableEmbeddedAppStore(Boolean disableEmbeddedAppStore) {
        this.disableEmbeddedAppStore = disableEmbeddedAppStore;
    }

    public Double getBubbleSizeAdjust() {
        return bubbleSizeAdjust;
    }

    public void setBubbleSizeAdjust(Double bubbleSizeAdjust) {
        this.bubbleSizeAdjust = bubbleSizeAdjust;
    }

    public Double getCornerPositionAdjust() {
        return cornerPositionAdjust;
    }

    public void setCornerPositionAdjust(Double cornerPositionAdjust) {
        this.cornerPositionAdjust = cornerPositionAdjust;
    }

    public String getRotationAlgorithm() {
        return rotationAlgorithm;
    }

    public void setRotationAlgorithm(String rotationAlgorithm) {
        this.rotationAlgorithm = rotationAlgorithm;
    }

    /**
     * Compares the stored string exactly and case-sensitively with each constant name, so
     * "round_robin", " ROUND_ROBIN" and null all decode to UNKNOWN; unlike Enum.valueOf it never
     * throws.
     */
    public RotationAlgorithm getDecodedRotationAlgorithm() {
        return rotationAlgorithm == null ? RotationAlgorithm.UNKNOWN :
                rotationAlgorithm.equals("ORDERED_LIST")      ? RotationAlgorithm.ORDERED_LIST :
                rotationAlgorithm.equals("ROUND_ROBIN")       ? RotationAlgorithm.ROUND_ROBIN :
                rotationAlgorithm.equals("COMPLETELY_RANDOM") ? RotationAlgorithm.COMPLETELY_RANDOM :
                rotationAlgorithm.equals("WEIGHTED_RANDOM")   ? RotationAlgorithm.WEIGHTED_RANDOM :
                RotationAlgorithm.UNKNOWN;
    }
    
    public String getConversionServerUrl() {
        return conversionServerUrl;
    }

    public void setConversionServerUrl(String url) {
        this.conversionServerUrl = url;
    }

    public String getWebAppVersion() {
        return webAppVersion;
    }

    public void setWebAppVersion(String version) {
        this.webAppVersion = version;
    }

    public String getImageDownloadPolicy() {
        return imageDownloadPolicy;
    }

    public void setImageDownloadPolicy(String policy) {
        this.imageDownloadPolicy = policy;
    }

    /**
     * Same exact-match scheme: null, "NONE" or any text other than the two spelled-out names
     * yields NONE.
     */
    public OfferImageDownloadPolicy getDecodedImageDownloadPolicy() {
        return imageDownloadPolicy == null ? OfferImageDownloadPolicy.NONE :
                imageDownloadPolicy.equals("OFFER_ORDER") ? OfferImageDownloadPolicy.OFFER_ORDER :
                imageDownloadPolicy.equals("FIRST_IMAGE_PRIORITY") ? OfferImageDownloadPolicy.FIRST_IMAGE_PRIORITY :
                OfferImageDownloadPolicy.NONE;
    }
    /**
     * Returned as stored; null when unset, with no range enforced.
     */
    public Integer getMaxConcurrentImageDownloads() {
        return maxConcurrentImageDownloads;
    }

    public void setMaxConcurrentImageDownloads(Integer max) {
        this.maxConcurrentImageDownloads = max;
    }

}

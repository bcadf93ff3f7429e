/*
 * Holds one offer as deserialized by Jackson, which skips unknown JSON properties, along with the
 * images downloaded for it. The raw type string is mapped to OfferType on demand. The number of
 * images shown is the asset limit, defaulting to three, capped by how many image bundles exist. As
 * image bytes arrive, imageDownloadedForUrl stores them on the matching bundles and broadcasts an
 * in-process intent so screens can refresh; offerImages and readyToDisplay then read bitmaps back
 * from those bundles.
 */
package com.velteno.liboffers.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.session.assetlistprovider.AssetListProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Offer implements Serializable {

    private String name;
    private Long id;
    private String targetBundleId;
    private String href;
    private String type;
    private String htmlPackage;
    private Boolean embeddedWebView;

    private String affiliateRedirectUrl;
    private Double weightedPriority;

    private List<OfferImageData> imageBundles;
    private String transitionType;
    private String splitGroup;
    private Integer assetLimit;
    /**
     * Transient, so Java serialization leaves it out and it is null after an offer is read back
     * from a serialized stream; it has to be set again.
     */
    private transient AssetListProvider assetListProvider;

    private static final long serialVersionUID = -3656838681570812185L;
    private static final String OFFER_TYPE_HREF = "weblink";
    private static final String OFFER_TYPE_INTERSTITIAL = "interstitial";
    private static final String OFFER_TYPE_GOOGLEPLAY = "googleplay";
    private static final String OFFER_TYPE_AMAZON = "amazon";
    private static final String OFFER_TYPE_SAMSUNG = "samsung";

    @Override
    public String toString() {
        return "Offer{" +
                "name='" + name + '\'' +
                ", id=" + id +
                ", targetBundleId='" + targetBundleId + '\'' +
                ", href='" + href + '\'' +
                ", type='" + type + '\'' +
                ", htmlPackage='" + htmlPackage + '\'' +
                ", embeddedWebView=" + embeddedWebView +
                ", weightedPriority=" + weightedPriority +
                ", imageBundles=" + imageBundles +
                '}';
    }

    /**
     * Matching is exact and case-sensitive: "googleplay" gives OFFER_TYPE_GOOGLEPLAY, while
     * "GooglePlay" or any unlisted string gives OFFER_TYPE_UNKNOWN. Only a null or empty type
     * throws.
     */
    public OfferType getOfferType() {
        if(type == null || type.isEmpty()) throw new IllegalStateException("No offer type set");
        OfferType offerType = OfferType.OFFER_TYPE_UNKNOWN;
        if(type.equals(OFFER_TYPE_HREF)) offerType = OfferType.OFFER_TYPE_HREF;
        else if(type.equals(OFFER_TYPE_INTERSTITIAL)) offerType = OfferType.OFFER_TYPE_INTERSTITIAL;
        else if(type.equals(OFFER_TYPE_GOOGLEPLAY)) offerType = OfferType.OFFER_TYPE_GOOGLEPLAY;
        else if(type.equals(OFFER_TYPE_AMAZON)) offerType = OfferType.OFFER_TYPE_AMAZON;
        else if(type.equals(OFFER_TYPE_SAMSUNG)) offerType = OfferType.OFFER_TYPE_SAMSUNG;
        return offerType;
    }

    public Long getId() {
        return id;
    }

    public String getTargetBundleId() {
        return targetBundleId;
    }

    public String getHref() {
        return href;
    }

    public String getType() {
        return type;
    }

    public String getHtmlPackage() {
        return htmlPackage;
    }

    public String getName() {
        return name;
    }

    public Boolean getEmbeddedWebView() {
        return embeddedWebView;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setTargetBundleId(String targetBundleId) {
        this.targetBundleId = targetBundleId;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setHtmlPackage(String htmlPackage) {
        this.htmlPackage = htmlPackage;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmbeddedWebView(Boolean embeddedWebView) {
        this.embeddedWebView = embeddedWebView;
    }

    public String getAffiliateRedirectUrl() {
        return affiliateRedirectUrl;
    }

    public void setAffiliateRedirectUrl(String affiliateRedirectUrl) {
        this.affiliateRedirectUrl = affiliateRedirectUrl;
    }

    public Double getWeightedPriority() {
        return weightedPriority;
    }

    public void setWeightedPriority(Double weightedPriority) {
        this.weightedPriority = weightedPriority;
    }

    public List<OfferImageData> getImageBundles() {
        return imageBundles;
    }

    public void setImageBundles(List<OfferImageData> imageBundles) {
        this.imageBundles = imageBundles;
    }

    public String getTransitionType() {
        return transitionType;
    }

    public void setTransitionType(String transitionType) {
        this.transitionType = transitionType;
    }

    public String getSplitGroup() {
        return splitGroup;
    }

    public void setSplitGroup(String splitGroup) {
        this.splitGroup = splitGroup;
    }

    public Integer getAssetLimit() {
        return assetLimit;
    }

    public void setAssetLimit(Integer assetLimit) {
        this.assetLimit = assetLimit;
    }

    public AssetListProvider getAssetListProvider() {
        return assetListProvider;
    }

    public void setAssetListProvider(AssetListProvider assetListProvider) {
        this.assetListProvider = assetListProvider;
    }

    /**
     * True once at least one of the first N image bundles, N being the display limit, has a
     * bitmap. False when there are no bundles at all.
     */
    public boolean readyToDisplay(){
        List<Bitmap> images = this.offerImages();
        return (images != null && !images.isEmpty());
    }

    /**
     * Unlike offerImages, which treats missing bundles as no images, this throws when the bundle
     * list is null. The count is the display limit, not the number of bitmaps already available.
     */
    public int offerImageCount() {
        if(this.imageBundles == null) throw new IllegalStateException("Offer data doesn't have any images??");
        return maximumNumberOfImagesToDisplay();
    }

    private static final int DEFAULT_ASSET_LIMIT = 3;

    /**
     * The caller must ensure imageBundles is non-null. A null, zero or negative assetLimit falls
     * back to 3: a null limit with 5 bundles gives 3, and a limit of 10 with 4 bundles gives 4.
     */
    private int maximumNumberOfImagesToDisplay() {
        final int limitToUse = (assetLimit != null && assetLimit>0) ? assetLimit : DEFAULT_ASSET_LIMIT;
        return Math.min(limitToUse, imageBundles.size());
    }

    public List<Bitmap> offerImages() {
        if(this.imageBundles == null) {
            return Collections.emptyList();
        }

        final int maximumNumberOfImagesToDisplay = maximumNumberOfImagesToDisplay();
        final List<Bitmap> finalOfferImages = new ArrayList<Bitmap>(maximumNumberOfImagesToDisplay);

        // Only the first N bundles are examined, and those without a bitmap yet are skipped, so
        // the list can be shorter than the limit. With a limit of 3 and bundle 1 still missing,
        // two bitmaps come back even if bundle 3 is ready.
        for(int i = 0;i<maximumNumberOfImagesToDisplay;i++){
            final OfferImageData imageBundle = this.imageBundles.get(i);
            final Bitmap bitmap = imageBundle.getBitmap();
            if(bitmap != null) {
                finalOfferImages.add(bitmap);
            }
        }
        return finalOfferImages;
    }

    public String offerImageName(int index) {
        String imageName = "unknown";
        // An index at or past the end, or a null bundle list, yields the placeholder "unknown"
        // rather than an exception.
        if(this.imageBundles != null && index < this.imageBundles.size()) {
            final OfferImageData imageData = this.imageBundles.get(index);
            imageName = imageData.getImageName();
        }
        return imageName;
    }

    public void imageDownloadedForUrl(Context context, byte[] image, String imageUrl) {
        // Every bundle whose URL equals imageUrl gets the bytes, so duplicate URLs are all filled
        // from one download.
        for(OfferImageData imageBundle : this.imageBundles){
            if(imageBundle.getImageUrl().compareTo(imageUrl) == 0){
                imageBundle.setBitmapData(image);
            }
        }

        // The broadcast is sent whether or not any bundle matched. It carries the offer id, the
        // raw image bytes and the current display limit, and LocalBroadcastManager delivers it
        // only to receivers registered within this app.
        Intent localIntent = new Intent("offerimagesupdated");
        localIntent.putExtra("identifier", this.getId());
        localIntent.putExtra("image", image);
        localIntent.putExtra("imageLimit", maximumNumberOfImagesToDisplay());
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }

    public enum OfferType {
        OFFER_TYPE_UNKNOWN, OFFER_TYPE_HREF, OFFER_TYPE_INTERSTITIAL, OFFER_TYPE_GOOGLEPLAY, OFFER_TYPE_AMAZON, OFFER_TYPE_SAMSUNG
    }
}

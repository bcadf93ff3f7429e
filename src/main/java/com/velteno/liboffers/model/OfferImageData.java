/*
 * Holds one offer image as its URL, name and raw bytes, and turns the bytes into an Android Bitmap
 * on demand. The bytes are serialised with the object but the Bitmap is transient, so after
 * deserialisation getBitmap decodes it again from the bytes. The byte and Bitmap accessors share
 * the object's lock, so a decode and a replacement of the bytes never interleave.
 */
package com.velteno.liboffers.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One image of an offer. The downloaded bytes are kept, so a cached offer keeps its images; the
 * Bitmap is decoded from them when first asked for.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OfferImageData implements Serializable {

    private static final long serialVersionUID = 3319486577140712830L;

    private String imageUrl;
    private String imageName;
    private byte[] bitmapData;
    /**
     * Cleared by setBitmapData so the next getBitmap decodes the new bytes instead of returning
     * the old image.
     */
    private transient Bitmap bitmap;

    @Override
    public String toString() {
        return "OfferImageData{" +
                "imageUrl='" + imageUrl + '\'' +
                ", imageName='" + imageName + '\'' +
                ", downloaded=" + (bitmapData != null) +
                '}';
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public synchronized byte[] getBitmapData() {
        return bitmapData;
    }

    public synchronized void setBitmapData(byte[] bitmapData) {
        this.bitmapData = bitmapData;
        this.bitmap = null;
    }

    /**
     * Null until image bytes have been set, or when they are not a decodable image.
     */
    public synchronized Bitmap getBitmap() {
        if (bitmap == null && bitmapData != null) {
            // A failed decode leaves the field null, so every later call tries to decode again.
            bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
        }
        return bitmap;
    }
}

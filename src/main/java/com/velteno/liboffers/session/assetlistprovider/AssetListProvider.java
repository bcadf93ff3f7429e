package com.velteno.liboffers.session.assetlistprovider;

/**
 * Supplies an offer's assets.
 */
public interface AssetListProvider {
}

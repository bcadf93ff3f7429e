/*
 * Callback passed to OfferGui.deactivateUiWithListener and called once deactivation has finished.
 */
package com.velteno.liboffers.partnerapi;

/**
 * Told when the offers GUI has finished deactivating.
 */
public interface OfferGuiDeactivateListener {
    void deactivateUIComplete();
}

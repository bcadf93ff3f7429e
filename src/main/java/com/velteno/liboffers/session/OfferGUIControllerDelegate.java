package com.velteno.liboffers.session;

/**
 * Marks the object the GUI controller was activated for.
 */
public interface OfferGUIControllerDelegate {
}

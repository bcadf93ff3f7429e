/*
 * Contract for the controller that owns the bubble view. Callers set a telemetry handler and a
 * delegate, attach or create the view, and configure it with parseProperties. They then add one
 * bubble per offer with updateBubbleViewForOffer and drive the corner badge. They end with
 * cleanup, after which the delegate is told once the bubbles have gone.
 */
package com.velteno.liboffers.gui.bubblegui.ui;

import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;

import java.util.HashMap;

/**
 * Holds the bubble view over an activity and the bubbles, badge and background layer drawn in it.
 */
public interface BubbleViewController {

    void setTelemetryHandler(OfferGuiTelemetryHandler telemetryHandler);

    void setViewControllerDelegate(ViewControllerDelegate delegate);

    void onBubbleViewAdded(BubbleView view);

    void addBubbleViewFromClass(Class<?> viewClass);

    void setVisibility(int visibility);

    int getVisibility();

    /**
     * Known keys: "backgroundLayerEnabled" and "enableGreyBackgroundAfterAutoRelease" (Boolean).
     */
    void parseProperties(HashMap<String, Object> properties);

    /**
     * Dismisses the bubbles and tells the delegate once they are gone.
     */
    void cleanup();

    /**
     * Bubbles in the scene and queued for it.
     */
    int numberOfBubblesActive();

    void updateBubbleViewForOffer(Offer offer, HashMap<String, Object> initialisationData);

    /**
     * Keys: "corner" (OffersCorner) and "text" (the number shown).
     */
    void updateBadgeNotification(HashMap<String, Object> data);

    void removeBadgeNotification();
}

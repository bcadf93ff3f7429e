/*
 * One-frame state. enter logs, disables collisions and broadcasts "activateoffer" to the owner,
 * and the first update moves to "close".
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.utils.OffersLog;

/**
 * The bubble pops: it asks for its offer to be activated ("activateoffer"); the node then hides
 * the bubble and activates the offer shortly after.
 */
public class BubbleNodeStatePop extends BubbleNodeStateImpl {

    private static final String LOG_TAG = "Bubble-PopState";

    /**
     * Must be set before enter(), which reads its id for the log message.
     */
    private Offer offer;

    public BubbleNodeStatePop(SceneNode owner) {
        super(owner);
    }

    public void setOffer(Offer offer) {
        this.offer = offer;
    }

    @Override
    public void enter() {
        OffersLog.d(LOG_TAG, "Popping bubble for offer: " + offer.getId());

        SceneNode owner = owner();

        if (owner != null) {
            // Collisions off, so the popped bubble takes no further part in them.
            owner.setCollisionEnabled(false);
        }

        sendOwnerBroadcast("activateoffer");
    }

    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        return "close";
    }
}

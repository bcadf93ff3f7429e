/*
 * One-frame state. enter sets the owner's speed to releaseSpeed, logs the release type and
 * broadcasts "offerreleased", and the first update moves to "floating".
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/**
 * Sends the bubble into the screen at the release speed ("releaseSpeed") along its direction,
 * reports the offer released and lets it float. The release type ("auto" or "cornerTap") says
 * how the bubble got here.
 */
public class BubbleNodeStateReleaseWithVelocity extends BubbleNodeStateImpl {

    private static final String LOG_TAG = "Bubble-ReleaseWithVelocityState";

    private final String releaseType;
    /**
     * Used unless parseProperties finds a Float under "releaseSpeed"; a Double there is ignored.
     */
    private float releaseSpeed = 1000.0f;

    public BubbleNodeStateReleaseWithVelocity(SceneNode owner, String releaseType) {
        super(owner);
        this.releaseType = releaseType;
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {
        Object property = properties.get("releaseSpeed");

        if (property instanceof Float) {
            releaseSpeed = (Float) property;
        }
    }

    @Override
    public void enter() {
        OffersLog.d(LOG_TAG, "Releasing bubble: " + releaseType);

        SceneNode owner = owner();

        if (owner != null) {
            // Only the speed is set; the node keeps the direction it already has.
            owner.setSpeed(releaseSpeed);
        }

        sendOwnerBroadcast("offerreleased");
    }

    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        return "floating";
    }
}

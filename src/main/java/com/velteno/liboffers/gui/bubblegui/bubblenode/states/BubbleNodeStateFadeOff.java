/*
 * Fades a bubble out over half a second. enter disables collisions and resets the clock; update
 * lowers the owner's alpha and, at zero, broadcasts "removenode" and moves to "close".
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

/**
 * Fades the bubble out where it is, then has the node removed ("removenode").
 */
public class BubbleNodeStateFadeOff extends BubbleNodeStateImpl {

    private static final double FADE_DURATION = 0.5;

    private double fadeTime;

    public BubbleNodeStateFadeOff(SceneNode owner) {
        super(owner);
    }

    @Override
    public void enter() {
        fadeTime = 0.0;

        SceneNode owner = owner();

        if (owner != null) {
            owner.setCollisionEnabled(false);
        }
    }

    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        SceneNode owner = owner();

        if (owner == null) {
            return null;
        }

        fadeTime += timestep;
        // Linear fade clamped at 0; for example, after 0.25 s the alpha is 0.5.
        float alpha = (float) Math.max(0.0, 1.0 - (fadeTime / FADE_DURATION));
        owner.setAlphaMultiplier(alpha);

        if (alpha <= 0.0f) {
            sendOwnerBroadcast("removenode");
            return "close";
        }

        return null;
    }
}

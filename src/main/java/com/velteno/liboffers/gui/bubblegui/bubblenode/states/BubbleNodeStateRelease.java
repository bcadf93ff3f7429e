/*
 * Decision state that runs for one update. It reads the owner's direction and goes either to
 * "swipeoffright" or, after broadcasting "offerreleased", to "floating".
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.graphics.PointF;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

/**
 * Entered when a thrown bubble is let go; the throw has set its direction and speed. A throw to
 * the right (more right than up or down) swipes the bubble off the right edge, which closes the
 * offer; any other throw releases the offer and the bubble floats on.
 */
public class BubbleNodeStateRelease extends BubbleNodeStateImpl {

    public BubbleNodeStateRelease(SceneNode owner) {
        super(owner);
    }

    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        SceneNode owner = owner();

        if (owner == null) {
            return null;
        }

        PointF direction = owner.direction();

        // Right wins only when x exceeds |y|: direction (0.8, 0.6) swipes off, while (0.5, -0.7)
        // floats.
        if (direction.x > Math.abs(direction.y)) {
            return "swipeoffright";
        }

        sendOwnerBroadcast("offerreleased");
        return "floating";
    }
}

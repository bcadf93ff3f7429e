/*
 * Terminal bubble state: it has no enter action and its update always returns null, so the node
 * stays here until something outside removes it.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

/**
 * The last state: the bubble has popped, left or faded and waits to be removed from the scene.
 */
public class BubbleNodeStateClose extends BubbleNodeStateImpl {

    public BubbleNodeStateClose(SceneNode owner) {
        super(owner);
    }

    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        return null;
    }
}

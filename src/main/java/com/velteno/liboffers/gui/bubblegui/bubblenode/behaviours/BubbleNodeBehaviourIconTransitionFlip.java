/*
 * Flips a bubble's icon to the next image of its sprite array, on the same timing as the fade
 * transition. Time is counted between transitions, attachNextIcon starts one after interval
 * seconds, and IconTransitionFlipStateFlip is updated every frame while the node stays in
 * transition.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionFlipStateFlip;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.util.HashMap;

/**
 * Every interval (seconds) flips the bubble's icon over to the next one, when its offer has
 * several.
 */
public class BubbleNodeBehaviourIconTransitionFlip implements Behaviour {

    private final double interval;
    /**
     * Built once and reused; enter() is called at each start of a transition.
     */
    private final State flipState;
    private double timeSinceTransition;

    public BubbleNodeBehaviourIconTransitionFlip(double interval, BubbleNodeOpenGLImpl node) {
        this.interval = interval;
        this.flipState = new IconTransitionFlipStateFlip(node);
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {
    }

    @Override
    public void update(double timestep, double nominalTimestepFactor, Object object) {
        if (object instanceof BubbleNodeOpenGLImpl) {
            BubbleNodeOpenGLImpl node = (BubbleNodeOpenGLImpl) object;

            // No time is counted while the flip runs, so the interval restarts only after it.
            if (node.isInTransition()) {
                // The icon is gone once the bubble has popped
                if (node.getIconSprite() instanceof SpriteArrayOpenGLImpl) {
                    flipState.update(timestep, nominalTimestepFactor);
                }
            } else {
                timeSinceTransition += timestep;

                if (timeSinceTransition >= interval) {
                    timeSinceTransition = 0;

                    // On null the clock has still been reset, so the next attempt waits a full
                    // interval.
                    if (BubbleNodeBehaviourIconTransitionSwitch.attachNextIcon(node) != null) {
                        flipState.enter();
                    }
                }
            }
        }
    }
}

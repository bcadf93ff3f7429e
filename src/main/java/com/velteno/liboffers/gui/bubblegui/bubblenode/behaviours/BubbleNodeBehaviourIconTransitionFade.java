/*
 * Cross-fades a bubble's icon to the next image of its sprite array at intervals. Between
 * transitions it counts time, and once interval seconds have passed it asks attachNextIcon to
 * start one. While the node is in transition it drives the shared IconTransitionFadeStateFade,
 * which clears the transition flag when the fade is done.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionFadeStateFade;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.util.HashMap;

/**
 * Every interval (seconds) fades the bubble's icon to the next one, when its offer has several.
 */
public class BubbleNodeBehaviourIconTransitionFade implements Behaviour {

    private final double interval;
    /**
     * One state object is reused for every transition; enter() resets its clock.
     */
    private final State fadeState;
    private double timeSinceTransition;

    public BubbleNodeBehaviourIconTransitionFade(double interval, BubbleNodeOpenGLImpl node,
                                                 IconTransitionFadeStateFade.FadeType fadeType) {
        this.interval = interval;
        this.fadeState = new IconTransitionFadeStateFade(node, fadeType);
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {
    }

    @Override
    public void update(double timestep, double nominalTimestepFactor, Object object) {
        // The node passed to update decides whether anything happens; the fade state acts on the
        // node given to the constructor.
        if (object instanceof BubbleNodeOpenGLImpl) {
            BubbleNodeOpenGLImpl node = (BubbleNodeOpenGLImpl) object;

            // The interval clock is paused during a transition, so the next one starts interval
            // seconds after this one ends.
            if (node.isInTransition()) {
                // The icon is gone once the bubble has popped
                if (node.getIconSprite() instanceof SpriteArrayOpenGLImpl) {
                    fadeState.update(timestep, nominalTimestepFactor);
                }
            } else {
                timeSinceTransition += timestep;

                if (timeSinceTransition >= interval) {
                    timeSinceTransition = 0;

                    // Null means a single image or a transition already under way. The clock has
                    // been reset either way.
                    if (BubbleNodeBehaviourIconTransitionSwitch.attachNextIcon(node) != null) {
                        fadeState.enter();
                    }
                }
            }
        }
    }
}

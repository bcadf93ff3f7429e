/*
 * Swaps a bubble's icon at intervals by scaling it down to zero and back up over one second. A
 * transition starts when interval seconds have passed and attachNextIcon succeeds. From then on,
 * updateTransition runs every frame: it swaps images at the halfway point and clears the lock and
 * the transition flag at the end. Locking the icon scale stops the pulse behaviour from writing
 * the scale at the same time.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import android.graphics.PointF;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.util.HashMap;

/**
 * Every interval (seconds) shrinks the bubble's icon away and grows the next one back, when its
 * offer has several. The icon scale is locked meanwhile, so nothing else scales the icon.
 */
public class BubbleNodeBehaviourIconTransitionScale implements Behaviour {

    /**
     * The whole shrink-and-grow cycle in seconds; the image swap happens at 0.5 s.
     */
    private static final double SCALE_DURATION = 1.0;

    private final double interval;
    private double timeSinceTransition;
    private double transitionTime;
    /**
     * Guards the one-time image swap within a transition, and is reset when a new transition
     * starts.
     */
    private boolean switchedIcon;

    public BubbleNodeBehaviourIconTransitionScale(double interval, BubbleNodeOpenGLImpl node) {
        this.interval = interval;
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {
    }

    @Override
    public void update(double timestep, double nominalTimestepFactor, Object object) {
        if (object instanceof BubbleNodeOpenGLImpl) {
            BubbleNodeOpenGLImpl node = (BubbleNodeOpenGLImpl) object;

            if (node.isInTransition()) {
                // The icon is gone once the bubble has popped
                if (node.getIconSprite() instanceof SpriteArrayOpenGLImpl) {
                    updateTransition(node, timestep);
                }
            } else {
                timeSinceTransition += timestep;

                if (timeSinceTransition >= interval) {
                    timeSinceTransition = 0;

                    if (BubbleNodeBehaviourIconTransitionSwitch.attachNextIcon(node) != null) {
                        // Locked before the first scaled frame, so the pulse behaviour leaves the
                        // icon alone from this point.
                        node.setIconScaleLocked(true);
                        transitionTime = 0;
                        switchedIcon = false;
                    }
                }
            }
        }
    }

    private void updateTransition(BubbleNodeOpenGLImpl node, double timestep) {
        SpriteArrayOpenGLImpl spriteArray = (SpriteArrayOpenGLImpl) node.getIconSprite();
        // The icon's scale before the transition, used as the full-size reference for both halves.
        PointF originalIconScale = node.getOriginalIconScale();

        transitionTime += timestep;
        // Clamped to 1 so that a long frame cannot overshoot. For example, transitionTime 0.25
        // gives progress 0.25 and a scale factor of 0.5.
        float progress = (float) Math.min(1.0, transitionTime / SCALE_DURATION);

        // Swap to the next icon once the old one has shrunk away
        if (!switchedIcon && progress >= 0.5f) {
            spriteArray.spriteObjectAtIndex(1).setAlphaMultiplier(1.0f);
            spriteArray.detachSpriteAtIndex(0);
            node.setIconIndex(node.getNextIconIndex());
            switchedIcon = true;
        }

        // 1 down to 0 in the first half, back up to 1 in the second
        float scaleFactor = Math.abs(1.0f - 2.0f * progress);
        node.setIconScale(new PointF(originalIconScale.x * scaleFactor, originalIconScale.y * scaleFactor));

        // Unlocking and clearing the flag hand the icon back to the pulse and let the interval
        // clock run again.
        if (progress >= 1.0f) {
            node.setIconScaleLocked(false);
            node.setInTransition(false);
        }
    }
}

/*
 * State that animates, over one second, the cross-fade started by attachNextIcon. enter() resets
 * its clock. Each update raises the next sprite's alpha, and for LINEAR lowers the current one,
 * until the fade completes. It then detaches the old sprite, makes the next index current, clears
 * the node's transition flag and returns "idle".
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Fades the next icon in over the current one, then drops the current one and returns "idle".
 * LINEAR fades the current icon out at the same time; LINEAR_OVERLAY keeps it until the end.
 */
public class IconTransitionFadeStateFade implements State {

    public enum FadeType {
        LINEAR,
        LINEAR_OVERLAY
    }

    private static final double FADE_DURATION = 1.0;

    /**
     * Weak, so the state does not keep the node alive. Update does nothing and returns null once
     * the node has gone or is not a BubbleNodeOpenGLImpl.
     */
    private final WeakReference<Object> owner;
    private final FadeType fadeType;
    private double fadeTime;

    public IconTransitionFadeStateFade(Object owner, FadeType fadeType) {
        this.owner = new WeakReference<Object>(owner);
        this.fadeType = fadeType;
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {
        // do nothing here, everything is dependent on the bubble node object
    }

    @Override
    public void enter() {
        fadeTime = 0;
    }

    @Override
    public void exit() {
    }

    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        Object o = owner.get();

        if (o instanceof BubbleNodeOpenGLImpl) {
            BubbleNodeOpenGLImpl node = (BubbleNodeOpenGLImpl) o;
            // Expects the caller to have checked that the icon is a sprite array, with the current
            // sprite at index 0 and the next one at index 1.
            SpriteArrayOpenGLImpl spriteArray = (SpriteArrayOpenGLImpl) node.getIconSprite();

            fadeTime += timestep;
            // Clamped fraction. For example, after 0.4 s the next icon is at alpha 0.4 and, for
            // LINEAR, the current one at 0.6.
            float fade = (float) Math.min(1.0, fadeTime / FADE_DURATION);

            spriteArray.spriteObjectAtIndex(1).setAlphaMultiplier(fade);

            if (fadeType == FadeType.LINEAR) {
                spriteArray.spriteObjectAtIndex(0).setAlphaMultiplier(1.0f - fade);
            }

            // Only the completing frame returns a state name; every other frame returns null to
            // stay in this state.
            if (fade >= 1.0f) {
                spriteArray.detachSpriteAtIndex(0);
                node.setIconIndex(node.getNextIconIndex());
                node.setInTransition(false);
                return "idle";
            }
        }

        return null;
    }
}

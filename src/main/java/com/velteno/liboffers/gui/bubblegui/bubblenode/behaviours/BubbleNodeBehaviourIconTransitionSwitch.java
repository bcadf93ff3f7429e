/*
 * Changes a bubble's icon to the next image at once every interval seconds. It also hosts
 * attachNextIcon, the first step shared by all icon transitions: it picks the next index, marks
 * the node in transition and attaches the next image hidden. The caller then animates and ends the
 * change by detaching the old sprite, setting the icon index and clearing the transition flag.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.util.HashMap;

/**
 * Every interval (seconds) shows the bubble's next icon at once, when its offer has several.
 */
public class BubbleNodeBehaviourIconTransitionSwitch implements Behaviour {

    private final double interval;
    private double timeSinceTransition;

    public BubbleNodeBehaviourIconTransitionSwitch(double interval) {
        this.interval = interval;
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {
    }

    @Override
    public void update(double timestep, double nominalTimestepFactor, Object object) {
        if (object instanceof BubbleNodeOpenGLImpl) {
            BubbleNodeOpenGLImpl node = (BubbleNodeOpenGLImpl) object;

            // There is no in-transition check here because the switch starts and ends in one call,
            // so this behaviour never leaves the flag set.
            timeSinceTransition += timestep;

            if (timeSinceTransition >= interval) {
                timeSinceTransition = 0;

                Sprite nextIcon = attachNextIcon(node);

                if (nextIcon != null) {
                    // A non-null result means the icon is a sprite array, since attachNextIcon
                    // checked that.
                    SpriteArrayOpenGLImpl spriteArray = (SpriteArrayOpenGLImpl) node.getIconSprite();
                    // The new image is shown and the old one dropped in the same frame, with no
                    // animation.
                    nextIcon.setAlphaMultiplier(1.0f);
                    spriteArray.detachSpriteAtIndex(0);
                    node.setIconIndex(node.getNextIconIndex());
                    node.setInTransition(false);
                }
            }
        }
    }

    /**
     * Starts a change of icon when the node's icon is a sprite array of several images and no
     * change is under way: the next image's sprite is attached, hidden, above the current one,
     * and the node is marked in transition towards it.
     *
     * @return the attached sprite, or null when there is no change to make.
     */
    static Sprite attachNextIcon(BubbleNodeOpenGLImpl node) {
        // A second change never starts before the first has finished, and a plain sprite has no
        // other images.
        if (node.isInTransition() || !(node.getIconSprite() instanceof SpriteArrayOpenGLImpl)) {
            return null;
        }

        SpriteArrayOpenGLImpl spriteArray = (SpriteArrayOpenGLImpl) node.getIconSprite();
        int numberOfImages = spriteArray.numberOfImages();

        // A single image would wrap to itself: with 1 image, (0 + 1) % 1 = 0.
        if (numberOfImages < 2) {
            return null;
        }

        // Wraps round, so with 3 images the index goes 0, 1, 2, 0.
        node.setNextIconIndex((node.getIconIndex() + 1) % numberOfImages);
        node.setInTransition(true);

        Sprite nextIcon = spriteArray.attachSpriteWithImageAtIndex(node.getNextIconIndex());
        // Attached fully transparent, so nothing changes on screen until the caller raises its
        // alpha.
        nextIcon.setAlphaMultiplier(0.0f);

        return nextIcon;
    }
}

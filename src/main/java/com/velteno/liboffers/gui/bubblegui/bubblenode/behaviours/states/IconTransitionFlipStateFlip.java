/*
 * Runs a single 180-degree flip of a bubble's icon. Each update adds a small angle to the icon's
 * rotation. Once the total passes 90 degrees it brings in the second sprite, drops the first and
 * advances the icon index. After 180 degrees it resets the rotation, clears the node's transition
 * flag and returns "idle". The owner is held weakly, so a node that has been collected simply
 * leaves the state unchanged.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import android.graphics.PointF;
import android.util.FloatMath;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class IconTransitionFlipStateFlip implements State {

    private final float rotationRateRadians;
    private final WeakReference<Object> owner;
    /**
     * Running total of the rotation added since enter; it drives both the icon swap and the end of
     * the flip.
     */
    private float accumulatedRotationDelta;
    /**
     * Makes the swap happen once per flip, even though the 90-degree test stays true afterwards.
     */
    private boolean switchedIcon;

    public IconTransitionFlipStateFlip(Object owner) {
        this.owner = new WeakReference<Object>(owner);
        // A rate of 180 degrees per second, so a full flip takes about one second of timesteps.
        rotationRateRadians = (float) Math.toRadians(180.0);
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {
        // do nothing here, everything is dependent on the bubble node object
    }

    @Override
    public void enter() {
        // Reset here so the state can be entered again for a new flip.
        accumulatedRotationDelta = 0;
        switchedIcon = false;
    }

    @Override
    public void exit() {
    }

    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        Object o = owner.get();

        if (o instanceof BubbleNodeOpenGLImpl) {

            BubbleNodeOpenGLImpl node = (BubbleNodeOpenGLImpl) o;

            SpriteArrayOpenGLImpl spriteArray = (SpriteArrayOpenGLImpl) node.getIconSprite();
            PointF pt = node.getIconRotation();
            // The sine of the per-step angle is close to the angle for small steps; at 1/60 s each
            // step adds about 0.0523 rad, so 90 degrees is passed on about the 31st update.
            float diff = FloatMath.sin(rotationRateRadians * (float)timestep);
            pt.y += diff;
            accumulatedRotationDelta += diff;

            // Swap to the next icon once the flip has passed 90 degrees
            if (!switchedIcon && ((Math.toRadians(90) - accumulatedRotationDelta) < 0)) {
                // Index 1 holds the incoming icon; it is made fully opaque before index 0 is
                // detached.
                spriteArray.spriteObjectAtIndex(1).setAlphaMultiplier(1.0f);
                spriteArray.detachSpriteAtIndex(0);
                // Winds the angle back by 180 degrees, so the new icon continues from edge-on
                // toward facing forward instead of showing mirrored.
                pt.y -= Math.toRadians(180.0);
                node.setIconIndex(node.getNextIconIndex());
                switchedIcon = true;
            }

            node.setIconRotation(pt);

            // Measured on the accumulated total, not on pt.y, because pt.y was wound back at the
            // swap.
            boolean rotationComplete = (Math.toRadians(180.0) - accumulatedRotationDelta) < 0;

            if (rotationComplete) {
                node.setIconRotation(new PointF(0, 0));
                node.setInTransition(false);
                return "idle";
            }
        }

        // Null keeps the state machine in this state.
        return null;
    }
}

/*
 * Carries a bubble off the right edge. enter disables collisions, points the bubble right and
 * gives it at least MINIMUM_SPEED. Each update moves it by its velocity, scaled by the device's
 * screen size factors. Once it is fully off screen, the state broadcasts "closeoffer" and moves to
 * "close".
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.graphics.PointF;
import android.graphics.RectF;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.utils.DeviceUtils;

/**
 * Moves the bubble right until it has left the screen, then closes its offer ("closeoffer").
 */
public class BubbleNodeStateSwipeOffRight extends BubbleNodeStateImpl {

    private static final float MINIMUM_SPEED = 500.0f;

    public BubbleNodeStateSwipeOffRight(SceneNode owner) {
        super(owner);
    }

    @Override
    public void enter() {
        SceneNode owner = owner();

        if (owner != null) {
            owner.setCollisionEnabled(false);
            owner.setDirection(new PointF(1.0f, 0.0f));
            // A faster throw keeps its speed; a slower one is raised to 500.
            owner.setSpeed(Math.max(owner.speed(), MINIMUM_SPEED));
        }
    }

    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        SceneNode owner = owner();

        if (owner == null) {
            return null;
        }

        RectF screenbounds = DeviceUtils.screenbounds(owner.getContext());
        PointF screenSizeFactors = DeviceUtils.nominalScreenSizeScaleFactorsComparedToiOS(screenbounds,
                DeviceUtils.isRunningOnTabletDevice(owner.getContext()));

        PointF position = owner.position();
        // Only x changes, so the bubble keeps its height as it leaves.
        float xpos = position.x + owner.velocity().x * (float) timestep * screenSizeFactors.x;
        owner.setPosition(new PointF(xpos, position.y));

        // The left edge of the circle must pass the right bound, so the whole bubble has gone. For
        // example, radius 40 at x 1121 on a screen 1080 wide.
        if (xpos - owner.radius() > screenbounds.right) {
            sendOwnerBroadcast("closeoffer");
            return "close";
        }

        return null;
    }
}

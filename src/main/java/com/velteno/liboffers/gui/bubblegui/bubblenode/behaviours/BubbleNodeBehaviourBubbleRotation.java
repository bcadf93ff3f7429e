/*
 * Behaviour that spins a bubble node about one axis each frame, faster or slower in proportion to
 * how close the node's current speed is to its target speed.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import android.graphics.PointF;
import android.util.FloatMath;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.Behaviour;

import java.util.HashMap;

public class BubbleNodeBehaviourBubbleRotation implements Behaviour {

    /**
     * Spin rate in radians per second at target speed, fixed at construction.
     */
    private final float rotationRateZRadians;

    public BubbleNodeBehaviourBubbleRotation(float zrot) {
        rotationRateZRadians = zrot;
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {
        // zrotrate does not need to be parsed here
    }

    @Override
    public void update(double timestep, double nominalTimestepFactor, Object object) {

        if (object instanceof BubbleNodeOpenGLImpl) {
            BubbleNodeOpenGLImpl node = (BubbleNodeOpenGLImpl) object;

            // scale appropriately
            float speedScale = node.speed() / node.targetSpeed();
            // For example, a rate of 1 rad/s at half the target speed with a 0.016 s step gives
            // sin(0.008), which is about 0.008 radians for this frame.
            float rotationZStep = FloatMath.sin(rotationRateZRadians * speedScale * (float) timestep);

            // The step is added to the x component, and the second component is reset to 0 on
            // every update.
            node.setRotation(new PointF(node.rotation().x + rotationZStep, 0));
        }
    }
}

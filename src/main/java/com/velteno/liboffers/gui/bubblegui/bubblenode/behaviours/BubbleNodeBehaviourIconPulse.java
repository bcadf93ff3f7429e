/*
 * Scene behaviour that pulses a bubble's icon at intervals. It alternates between a waiting phase,
 * which adds up time until pulseTimer seconds have passed, and a pulsing phase, which sets the
 * owner's icon scale from its radius for pulseCount half-sine swells of PULSE_DURATION each.
 * Settings come from parseProperties, and update is expected every frame with the timestep in
 * seconds.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import android.graphics.PointF;

import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Every few seconds ("cornerPulseIconTimer") pulses the owner's icon a number of times
 * ("cornerPulseIconCount"), to draw the eye to a bubble waiting in the corner. Switched by
 * "cornerPulseIconEnabled"; it leaves the icon alone while its scale is locked.
 */
public class BubbleNodeBehaviourIconPulse implements Behaviour {

    /**
     * Length of one pulse in seconds. pulseCount pulses take pulseCount * 0.3 s, for example 0.6 s
     * for the default of 2.
     */
    private static final double PULSE_DURATION = 0.3;
    /**
     * Peak extra scale: at mid-pulse the icon is 1.2 times its resting size.
     */
    private static final float PULSE_SCALE = 0.2f;

    /**
     * Weak, so the behaviour does not keep the node alive; update does nothing once the node has
     * gone.
     */
    private final WeakReference<SceneNode> owner;
    private boolean enabled = true;
    private double pulseTimer;
    private int pulseCount = 2;
    private double timeSincePulse;
    private double pulseTime;
    private boolean pulsing;

    public BubbleNodeBehaviourIconPulse(double pulseTimer, SceneNode owner) {
        this.pulseTimer = pulseTimer;
        this.owner = new WeakReference<SceneNode>(owner);
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {
        // Only values of the exact boxed type are taken. A Double timer or a Long count is ignored
        // and the current value is kept.
        Object property = properties.get("cornerPulseIconEnabled");
        if (property instanceof Boolean) {
            enabled = (Boolean) property;
        }

        property = properties.get("cornerPulseIconTimer");
        if (property instanceof Float) {
            pulseTimer = (Float) property;
        }

        property = properties.get("cornerPulseIconCount");
        if (property instanceof Integer) {
            pulseCount = (Integer) property;
        }
    }

    /**
     * The object is the state running this behaviour; the icon belongs to the owner.
     */
    @Override
    public void update(double timestep, double nominalTimestepFactor, Object object) {
        SceneNode node = owner.get();

        // This also returns when the owner has gone, since null is not an instance of BubbleNode.
        if (!enabled || !(node instanceof BubbleNode)) {
            return;
        }

        // While an icon transition holds the scale lock, the pulse neither counts time nor touches
        // the icon.
        if (node instanceof BubbleNodeOpenGLImpl && ((BubbleNodeOpenGLImpl) node).isIconScaleLocked()) {
            return;
        }

        // Waiting phase. The frame that reaches the timer only starts the pulse; scaling begins on
        // the next frame.
        if (!pulsing) {
            timeSincePulse += timestep;

            if (timeSincePulse >= pulseTimer) {
                pulsing = true;
                pulseTime = 0;
            }
            return;
        }

        BubbleNode bubbleNode = (BubbleNode) node;
        // Resting scale, which the pulse multiplies.
        float iconScale = node.radius() * bubbleNode.iconScaleFactor();

        pulseTime += timestep;

        // The last frame writes the resting scale back, so the icon does not stay enlarged, and
        // restarts the waiting timer.
        if (pulseTime >= pulseCount * PULSE_DURATION) {
            pulsing = false;
            timeSincePulse = 0;
        } else {
            // Fraction of the way through the current pulse. For example, pulseTime 0.45 gives
            // phase 0.5, sin(pi/2) = 1 and a factor of 1.2.
            double phase = (pulseTime % PULSE_DURATION) / PULSE_DURATION;
            iconScale *= 1.0f + PULSE_SCALE * (float) Math.sin(Math.PI * phase);
        }

        // Written on every pulsing frame, the last one included, replacing whatever scale the node
        // had.
        bubbleNode.setIconScale(new PointF(iconScale, iconScale));
    }
}

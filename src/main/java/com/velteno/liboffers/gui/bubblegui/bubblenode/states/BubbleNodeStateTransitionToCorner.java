/*
 * State that moves a bubble toward targetPos until it arrives, then returns "corner". setTargetPos
 * must be called before update, which reads the target on every frame. enter broadcasts a badge
 * notification carrying the owner's hash code and the offer id. A pan stops the automatic easing
 * and moves the bubble directly; lifting after a pan sets a "release" flag and a tap sets a
 * "releasewithvelocity" flag. update checks these flags after the easing step, so either one
 * overrides arrival.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

/**
 * A bubble node occupies this state when it transitions to a corner.
 * Eases the bubble toward targetPos and switches to "corner" on arrival. A pan takes over the
 * movement; its release leads to "release" and a tap leads to "releasewithvelocity".
 */
public class BubbleNodeStateTransitionToCorner extends BubbleNodeStateImpl implements TouchEvents, GestureEvents {

    private PointF targetPos;
    private boolean invertedYAxis = false;
    private boolean invertedXAxis;
    private String nextState;
    /**
     * Once true, the easing stops for the rest of this visit.
     */
    private boolean moved;
    private PointF lastTranslation;
    /**
     * Set by touchesEnded after a pan; takes priority over releaseBubbleWithVelocity in update.
     */
    private boolean releaseBubble;
    private boolean releaseBubbleWithVelocity;
    /**
     * Sent in enter's broadcast, so it must be set before the state is entered.
     */
    private String offerId;

    public BubbleNodeStateTransitionToCorner(SceneNode owner) {
        super(owner);
    }

    /**
     * Clears the flags so an earlier visit's release does not fire again.
     */
    public void enter() {

        moved = false;
        releaseBubble = false;
        releaseBubbleWithVelocity = false;
        nextState = null;
        SceneNode owner = owner();

        if (owner != null) {
            Intent intent = new Intent("showbadgenotification");
            intent.putExtra("ownerhashcode", owner.hashCode());
            intent.putExtra("offerid", offerId);
            LocalBroadcastManager.getInstance(owner.getContext()).sendBroadcast(intent);
        }
    }

    public void touchesBegan(MotionEvent motionEvent, View view) {

    }

    public void touchesMoved(MotionEvent motionEvent, View view) {
        // nothing happens here
    }

    public void touchesCancelled(MotionEvent motionEvent, View view) {
    }

    /**
     * Both points come from the same event, so the throw is half of the last pan delta. A touch
     * end without a pan does nothing here.
     */
    public void touchesEnded(MotionEvent motionEvent, View view) {

        if (moved) {

            PointF location = new PointF(motionEvent.getX(), motionEvent.getY());
            PointF prevLocation = new PointF(motionEvent.getX(), motionEvent.getY());

            float deltaX = location.x - prevLocation.x;
            float deltaY = location.y - prevLocation.y;

            // invert the positions to throw a bubble in the direction of the translation
            if (invertedYAxis) {
                deltaY = -deltaY;
            }

            if (invertedXAxis) {
                deltaX = -deltaX;
            }

            // add the last pan translation
            deltaX += lastTranslation.x;
            deltaY += lastTranslation.y;

            // scale the absolute movement by a factor to give a little bit of spring effect
            deltaX *= 0.5f;
            deltaY *= 0.5f;

            PointF delta = new PointF(deltaX, deltaY);

            updatePositionFromTouchEvent(delta);
            updateDirectionAndSpeedFromTouchEvent(delta);

            releaseBubble = true;
        }
    }

    @Override
    public void gestureRecognized(GestureRecognizer gestureRecognizer) {
        if (gestureRecognizer instanceof TapGestureRecognizer) {
            releaseBubbleWithVelocity = true;
        }
        else if (gestureRecognizer instanceof PanGestureRecognizer) {

            moved = true;

            PanGestureRecognizer panGesture = (PanGestureRecognizer) gestureRecognizer;
            PointF translate = panGesture.getDelta();

            // invert the positions to throw a bubble in the direction of the translation
            if (invertedYAxis) {
                translate.y = -translate.y;
            }

            if (invertedXAxis) {
                translate.x = -translate.x;
            }

            lastTranslation = translate;
            updatePositionFromTouchEvent(translate);
        }
    }

    /**
     * Returns null, and so stays in this state, while the owner is gone.
     */
    public String update(double timestep, double nominalTimeStepFactor) {

        SceneNode owner = owner();

        if (owner == null)
            return null;

        // If the bubble is moved, then let the touch events determine how the bubble behaves
        if (!moved) {

            // otherwise, interpolate the bubble to the corner of the screen
            PointF position = owner.position();
            float interpolationRate = 0.1f;

            // Scaling by the nominal factor keeps the easing speed steady across frame rates.
            interpolationRate *= (float) nominalTimeStepFactor;

            // Each step covers 10% of the remaining gap when the factor is 1: from 100 units away
            // the bubble moves 10, then 9, and so on.
            float newPosX = (position.x + (targetPos.x - position.x) * interpolationRate);
            float newPosY = (position.y + (targetPos.y - position.y) * interpolationRate);

            // Snaps once both per-step moves fall below 0.005, which at a factor of 1 means within
            // 0.05 units of the target. Without this snap the easing would only approach the
            // target and never reach it.
            if (Math.abs(newPosX - position.x) < 0.005f && Math.abs(newPosY - position.y) < 0.005f) {
                owner.setPosition(targetPos);
                nextState = "corner";
            } else
                owner.setPosition(new PointF(newPosX, newPosY));
        }

        // While a release flag stays set, every update sends another broadcast until the state
        // machine leaves this state.
        if (releaseBubble) {
            Intent intent = new Intent("shownextoffer");
            LocalBroadcastManager.getInstance(owner.getContext()).sendBroadcast(intent);
            nextState = "release";
        } else if (releaseBubbleWithVelocity) {
            Intent intent = new Intent("shownextoffer");
            LocalBroadcastManager.getInstance(owner.getContext()).sendBroadcast(intent);
            nextState = "releasewithvelocity";
        }

        return nextState;
    }

    private void updatePositionFromTouchEvent(PointF delta) {
        SceneNode owner = owner();

        if (owner != null) {
            float xpos = owner.position().x + delta.x;
            float ypos = owner.position().y + delta.y;
            owner.setPosition(new PointF(xpos, ypos));
        }
    }

    private void updateDirectionAndSpeedFromTouchEvent(PointF delta) {
        SceneNode owner = owner();

        if (owner != null) {
            owner.setDirection(delta);
            float lengthSqr = (delta.x * delta.x + delta.y * delta.y);
            float length =  FloatMath.sqrt(lengthSqr);
            // The same mapping as the corner state: 30 per unit of delta length, capped at 1000.
            owner.setSpeed(Math.min(30 * length, 1000));
        }
    }

    public void setOfferId(String id) {
        this.offerId = id;
    }

    /**
     * The point is stored by reference and later passed directly to setPosition on arrival.
     */
    public void setTargetPos(PointF targetPos) {
        this.targetPos = targetPos;
    }

    public void setInvertedYAxis(boolean inverted) {
        this.invertedYAxis = inverted;
    }

    public void setInvertedXAxis(boolean inverted) {
        this.invertedXAxis = inverted;
    }
}

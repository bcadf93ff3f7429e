/*
 * State held while a bubble sits in a screen corner. parseProperties must run first, because it
 * builds the emitter description and the corner offset that enter uses to spawn a highlight
 * emitter. On each update the state runs its behaviours and eases the bubble's scale toward a
 * wobbling target around the scale captured on entry. Tap and pan callbacks set nextState, which
 * update returns to leave the state. exit announces the next offer and stops the emitter the
 * scenegraph handed back through onNodeAdded.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourIconPulse;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenegraph.ScenegraphDelegate;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A bubble node occupies this state when it is in the corner.
 * State held while the bubble sits in a corner: it pulses the icon, wobbles the scale, runs a
 * highlight emitter, and leaves on a tap or on the end of a pan.
 */
public class BubbleNodeStateCorner extends BubbleNodeStateImpl implements TouchEvents,
        GestureEvents, ScenegraphDelegate {
    /**
     * Fixed at 1, so the divisions in update leave the wobble amplitudes unchanged.
     */
    private final float scaleCompensation;
    private final List<Behaviour> behaviours;
    private boolean invertedYAxis = false;
    private boolean invertedXAxis;
    private String emitterClassName;
    private HashMap<String, Object> emitterData;
    /**
     * Wobble phase, advanced by the nominal timestep factor on each update.
     */
    private float counter;
    /**
     * Null while staying in this state; otherwise the name of the state that update hands back.
     */
    private String nextState;
    /**
     * Set by a pan so touchesEnded can tell a throw from a plain release.
     */
    private boolean moved = false;
    /**
     * Most recent pan delta after axis inversion; only read when moved is true, which guarantees a
     * pan has set it.
     */
    private PointF lastTranslation;
    /**
     * Scale captured on enter; the wobble oscillates around it.
     */
    private PointF originalScale;
    /**
     * Easing fraction that grows each update so the wobble starts gently.
     */
    private float lerp;
    private float emitterOffsetX = 0;
    private float emitterOffsetY = 0;
    /**
     * Emitter node supplied by the scenegraph through onNodeAdded; null until then and again after
     * exit.
     */
    private SceneNode emitter;

    public BubbleNodeStateCorner(SceneNode owner) {
        super(owner);
        scaleCompensation = 1.0f;

        behaviours = new ArrayList<Behaviour>(2);
        // The icon pulse is the only behaviour added, so the list holds one entry.
        behaviours.add(new BubbleNodeBehaviourIconPulse(5.0, owner));
    }

    /**
     * Throws IllegalStateException when emitterClassName is missing or empty, because
     * createEmitter needs it. Optional keys fall back to defaults: no highlight image, and the
     * bottom-right corner.
     */
    public void parseProperties(HashMap<String, Object> properties) {
        emitterClassName = ((String) properties.get("emitterClassName"));

        if (emitterClassName == null || emitterClassName.length() == 0)
            throw new IllegalStateException("Unable to obtain emitter class");

        emitterData = new HashMap<String, Object>(2);

        HashMap<String, Object> objectProperties = new HashMap<String, Object>(2);

        String imageName = ((String) properties.get("cornerHighlightImage"));

        if (imageName != null) {
            objectProperties.put("image", imageName);
        }

        objectProperties.put("identifier", "cornerHighlight");
        objectProperties.put("duration", 1.0f);

        float density = 1.0f;
        SceneNode owner = owner();

        if (owner != null)
            density = DeviceUtils.contentScaleFactor(owner.getContext());

        // Scaled by screen density, so a density of 2 gives 40.
        objectProperties.put("scaleX", 20.0f * density);
        objectProperties.put("scaleY", 20.0f * density);

        objectProperties.put("targetAlphaMult", 0.0f);
        objectProperties.put("scaleFactor", 1.01f);
        objectProperties.put("rotateZ", (float) Math.toRadians(90.0));

        HashMap<String, Object> audioProperties = new HashMap<String, Object>(2);

        audioProperties.put("name", "bubble_highlight");
        audioProperties.put("extension", "wav");

        objectProperties.put("audio", audioProperties);

        if (properties.containsKey("parentview")) {
            ViewGroup parentView = ((ViewGroup) properties.get("parentview"));
            objectProperties.put("parentview", parentView);
        }

        emitterData.put("objectProperties", objectProperties);

        // Get which corner of the screen this bubble wants to go to
        OfferSession.OffersCorner corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;

        // The corner value is cast to OffersCorner, so any other type here fails with a
        // ClassCastException.
        if (properties.containsKey("corner")) {
            corner = (OfferSession.OffersCorner) properties.get("corner");
        }

        // Uses the owner's radius as it is now; a later change in radius does not move the
        // emitter.
        determineEmitterOffsetFromCorner(corner);

        // Emits indefinitely until exit sends a zero duration.
        emitterData.put("duration", Float.MAX_VALUE);
        // At 0.2 per second the emitter spawns one highlight about every five seconds, with at
        // most one active.
        emitterData.put("numberOfObjectsToEmitPerSecond", 0.2f);
        emitterData.put("maximumNumberOfObjectsActive", 1);
        emitterData.put("maximumNumberOfObjectsToEmit", 1000);

        float radius = 1.0f;

        if (owner != null)
            radius = owner.radius();

        emitterData.put("diameter", 2.0f * radius);
        emitterData.put("type", EmitterNode.EmitterType.ET_POINT);

        for (Behaviour behaviour : behaviours) {
            behaviour.parseProperties(properties);
        }
    }

    /**
     * Places the emitter on a circle of 0.8 times the bubble radius. For bottom-right (335
     * degrees) and radius 50, x = sin(335 deg) * 40 = -16.9 and y = cos(335 deg) * 40 = 36.3. Any
     * unlisted corner keeps the 335-degree default.
     */
    private void determineEmitterOffsetFromCorner(OfferSession.OffersCorner corner) {

        float cornerDegrees = 335.0f;

        switch(corner) {
            case OFFERS_CORNER_BOTTOM_LEFT:
                cornerDegrees = 25.0f;
                break;
            case OFFERS_CORNER_BOTTOM_RIGHT:
                cornerDegrees = 335.0f;
                break;
            case OFFERS_CORNER_TOP_LEFT:
                cornerDegrees = 115.0f;
                break;
            case OFFERS_CORNER_TOP_RIGHT:
                cornerDegrees = 205.0f;
                break;
            default:
                break;
        }



        final float angle = (float) Math.toRadians(cornerDegrees);
        final SceneNode owner = owner();

        // With no owner, the offsets keep their previous values, which start at zero.
        if (owner != null) {
            emitterOffsetX = FloatMath.sin(angle) * owner.radius() * 0.8f;
            emitterOffsetY = FloatMath.cos(angle) * owner.radius() * 0.8f;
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
     * Both points are read from the same event, so the throw vector comes entirely from
     * lastTranslation, halved. A last pan of (10, -4) gives (5, -2) and a speed of 30 * sqrt(29),
     * about 162. Without a pan, the release counts like a tap.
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
            nextState = "release";
        }
        else {
            nextState = "releasewithvelocity";
        }
    }

    /**
     * A tap asks to leave with velocity. A pan moves the bubble by its delta at once, after
     * inverting axes in place on the point the recognizer returned.
     */
    @Override
    public void gestureRecognized(GestureRecognizer gestureRecognizer) {
        if (gestureRecognizer instanceof TapGestureRecognizer) {
            nextState = "releasewithvelocity";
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
     * Resets touch state so nothing carries over from an earlier visit, and captures the current
     * scale as the wobble centre.
     */
    public void enter() {
        nextState = null;
        moved = false;

        SceneNode owner = owner();

        if (owner != null)
            originalScale = owner.scale();

        counter = 0;
        lerp = 0.1f;

        createEmitter();
    }

    private void createEmitter() {

        SceneNode owner = owner();

        if (owner != null) {
            PointF emitterPos = new PointF(0.0f, 0.0f);

            emitterPos.x = owner.position().x + emitterOffsetX;

            // The y offset is subtracted when the y axis is inverted, so the highlight stays on
            // the same visual side of the bubble.
            if (invertedYAxis)
                emitterPos.y = owner.position().y - (emitterOffsetY);
            else
                emitterPos.y = owner.position().y + (emitterOffsetY);

            emitterData.put("position", emitterPos);
            // The owner's rotation and scale objects are passed as they are.
            emitterData.put("rotation", owner.rotation());
            emitterData.put("scale", owner.scale());

            // This state is passed as delegate; onNodeAdded stores the node so exit can stop it.
            Scenegraph.getInstance().createNode(emitterClassName, true, emitterData, owner.getContext(), this);
        }
    }

    /**
     * Returns nextState unchanged when the owner is gone, and skips all animation.
     */
    public String update(double timestep, double nominalTimeStepFactor) {

        SceneNode owner = owner();

        if (owner == null)
            return nextState;

        for (Behaviour behaviour : behaviours) {
            // Behaviours receive this state, not the owner node, as their object.
            behaviour.update(timestep, nominalTimeStepFactor, this);
        }

        float discernableOscillation = 5.0f;

        // Oscillate the bubble using a sine/cosine wave, advanced by the nominal time step factor
        float scaleX = FloatMath.sin( (counter * 0.025f)) * discernableOscillation;
        float scaleY = FloatMath.cos( (counter * 0.1f)) * 3.0f;

        counter += nominalTimeStepFactor;

        PointF targetScale = new PointF(originalScale.x + (scaleX / scaleCompensation), originalScale.y + (scaleY / scaleCompensation));

        PointF currentOwnerScale = owner.scale();

        float newX = currentOwnerScale.x + (targetScale.x - currentOwnerScale.x) * lerp;
        float newY = currentOwnerScale.y + (targetScale.y - currentOwnerScale.y) * lerp;

        // lerp runs 0.1, 0.15, 0.225, 0.34, 0.51, 0.76 and then 1.14, where it stops growing. From
        // then on each update sets the scale slightly past the target.
        if (lerp < 0.9f)
            lerp *= 1.5f;

        owner.setScale(new PointF(newX, newY));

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

    /**
     * The direction is the raw delta; speed is 30 per unit of delta length, capped at 1000.
     */
    private void updateDirectionAndSpeedFromTouchEvent(PointF delta) {

        SceneNode owner = owner();

        if (owner != null) {
            owner.setDirection(delta);

            float lengthSqr = (delta.x * delta.x + delta.y * delta.y);
            float length =  FloatMath.sqrt(lengthSqr);
            owner.setSpeed(Math.min(30 * length, 1000));
        }
    }

    /**
     * Broadcasts "shownextoffer" on every exit, whatever the next state is. The emitter is stopped
     * with a zero-duration message and then dropped, so a second exit does not message it again.
     */
    public void exit() {

        SceneNode owner = owner();

        if (owner != null) {
            Intent intent = new Intent("shownextoffer");
            LocalBroadcastManager.getInstance(owner.getContext()).sendBroadcast(intent);
        }

        if (emitter != null) {
            HashMap<String, Object> message = new HashMap<String, Object>(1);

            message.put("duration", 0.0f);
            emitter.processMessage(message);
            emitter = null;
        }
    }

    public void setInvertedYAxis(boolean inverted) {
        this.invertedYAxis = inverted;
    }

    public void setInvertedXAxis(boolean inverted) {
        this.invertedXAxis = inverted;
    }

    /**
     * Stores the emitter created in createEmitter so exit can stop it.
     */
    @Override
    public void onNodeAdded(SceneNode node) {
        emitter = node;
    }
}

/*
 * Drives one floating offer bubble drawn with OpenGL ES 2.0. initialise reads a settings map and
 * builds the bubble, reflection and icon sprites, the size, an off-screen starting position at a
 * corner, the start direction, a state machine of named states and a list of behaviours. On each
 * frame, update drains a concurrent queue of Message events, carries out any pending icon rebuild,
 * runs the behaviours, advances the state machine, and rebuilds the model matrices that draw uses.
 * The intent callbacks (activate, close, remove, release, images updated) act only when the
 * intent's ownerhashcode matches this object; they report telemetry and enqueue events, so sprite
 * and scene changes happen inside update. initialise must run before update, draw or any touch
 * method, because it creates the state machine, the behaviours and iconScale.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNodeBroadcastReceiver;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourBubbleRotation;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourIconTransitionFade;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourIconTransitionFlip;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourIconTransitionScale;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourIconTransitionSwitch;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionFadeStateFade;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateClose;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateCorner;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateFadeOff;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateFloating;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateIntroDelay;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStatePop;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateRelease;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateReleaseWithVelocity;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateSwipeOffRight;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateTransitionToCorner;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.misc.StateMachine;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BubbleNodeOpenGLImpl implements BubbleNode, TouchEvents, GestureEvents, SceneNode {
    private static final String LOG_TAG = "OffersBubbleNode";

    /**
     * Starts as a weak reference to null, so get() returns null when initialise gets no
     * "guiSession"; every use checks for null. The weak reference lets the session be collected
     * even while this node still exists.
     */
    private WeakReference<OfferGuiSession> offerGuiSession = new WeakReference<OfferGuiSession>(null);

    /**
     * Scene position of the bubble centre; updateMatrices translates every sprite by it, and the y
     * axis grows upward from the bottom corners.
     */
    private PointF position;
    /**
     * Only rotation.x is read, as a rotation about the z axis in radians, and it applies only to
     * the bubble sprite.
     */
    private PointF rotation;
    private PointF scale;
    /**
     * Unit vector of travel; velocity() multiplies it by speed.
     */
    private PointF direction;
    private Sprite bubbleSprite;
    private Sprite bubbleSpriteReflection;
    /**
     * Set to radius times iconScaleFactor by initialise and used as the icon's scale in
     * updateMatrices.
     */
    private PointF iconScale;
    private PointF iconOffset;
    /**
     * Only iconRotation.y is read, as a rotation about the y axis in radians, applied to the icon.
     */
    private PointF iconRotation;
    private float iconScaleFactor;

    /**
     * Bubble size in pixels after content scaling, never below 75 once initialise has run;
     * radius() is half of it.
     */
    private float diameter;
    private float speed;
    private float targetSpeed;
    private float alphaMultiplier;
    /**
     * Both collision flags are only stored and returned here; initialise sets collision on and
     * changes off.
     */
    private boolean collisionEnabled;
    private boolean allowCollisionChanges;
    private Sprite iconSprite;

    private StateMachine stateMachine;

    private final Context context;

    private Offer offer;
    private int index;
    private int iconIndex;
    private List<Behaviour> behaviours;
    /**
     * nextIconIndex, inTransition and iconScaleLock are only stored here, through the getters and
     * setters below.
     */
    private int nextIconIndex;
    private boolean inTransition;
    private OfferGuiTelemetryHandler offerGuiTelemetryHandler;
    private boolean iconScaleLock;
    /**
     * Source images for the icon sprite; requestRecreateIconSprite appends to it and
     * doRecreateIconSprite rebuilds from it.
     */
    private List<Bitmap> imageData;
    /**
     * Set when a new image has been appended, and cleared by update once the icon has been
     * rebuilt.
     */
    private boolean recreateIconSprite;
    private BubbleNodeBroadcastReceiver receiver;
    /**
     * Always true, so the queueing branches below are always taken.
     */
    private static final boolean USE_EVENT_QUEUE = true;
    /**
     * A ConcurrentLinkedQueue lets callbacks add events while update polls them, with no lock.
     */
    private final Queue<Message> eventQueue;

    /**
     * Allocates the points so the getters return non-null values before initialise; all other
     * setup happens in initialise.
     */
    public BubbleNodeOpenGLImpl(Context context) {
        this.context = context;
        iconRotation = new PointF();
        iconOffset = new PointF();
        position = new PointF();
        rotation = new PointF();
        scale = new PointF();
        direction = new PointF();
        this.eventQueue = new ConcurrentLinkedQueue<Message>();
    }

    @Override
    public void initialise(HashMap<String, Object> initialisationData) {
        OffersLog.d(LOG_TAG, "initialise", false);

        // "index" must be present: unboxing a missing value throws NullPointerException.
        index = (Integer)initialisationData.get("index");
        iconOffset.x = 0.0f;
        iconOffset.y = 0.0f;
        // Defaults are set first, then replaced by any optional keys found below.
        targetSpeed = 30.0f;
        alphaMultiplier = 1.0f;
        iconIndex = 0;
        nextIconIndex = 0;

        if (initialisationData.containsKey("telemetryHandler")) {
            offerGuiTelemetryHandler = (OfferGuiTelemetryHandler)initialisationData.get("telemetryHandler");
        }

        if (initialisationData.containsKey("guiSession")) {
            this.offerGuiSession = new WeakReference<>((OfferGuiSession)initialisationData.get("guiSession"));
        }

        if(initialisationData.containsKey("speed")) {
            targetSpeed = (Float)initialisationData.get("speed");
        }

        // "offerData" must be present; offer is dereferenced a few lines below.
        offer = (Offer)initialisationData.get("offerData");

        String imageName = null;
        if (initialisationData.containsKey("image")) {
            imageName = (String)initialisationData.get("image");
        }

        // With no "image" key no bubble sprite exists, and draw, setAlphaMultiplier and
        // updateMatrices skip it.
        if(imageName != null) {
            this.bubbleSprite = new SpriteOpenGLImpl(getContext(), "bubble", imageName, null);
        }

        boolean reflectionsEnabled = false;
        if(initialisationData.containsKey("reflectionsEnabled")) {
            reflectionsEnabled = (Boolean)initialisationData.get("reflectionsEnabled");
        }

        // A reflection sprite is created only when "reflectionsEnabled" is true and a "reflection"
        // name is also given.
        if(reflectionsEnabled) {
            String reflectionImageName = null;
            if (initialisationData.containsKey("reflection")) {
                reflectionImageName = (String) initialisationData.get("reflection");
            }

            if (reflectionImageName != null) {
                bubbleSpriteReflection = new SpriteOpenGLImpl(getContext(), "bubblereflection", reflectionImageName, null);
            }
        }

        // The list returned by the offer is kept and later appended to by
        // requestRecreateIconSprite.
        imageData = offer.offerImages();

        this.receiver = new BubbleNodeBroadcastReceiver(this, getContext());

        // Needs offer and imageData, so it must follow the assignments above.
        createIconSprite();

        float size = 128.0f;

        if(initialisationData.containsKey("size")) {
            size = (Float)initialisationData.get("size");
        }

        // Worked example: a size of 128 at content scale factor 2 with sizeScaleFactor 0.25 gives
        // 128*2*0.25 = 64, which the floor below raises to 75, so the radius is 37.5.
        size *= DeviceUtils.contentScaleFactor(context);

        float sizeScaleFactor = 1.0f;
        if (initialisationData.containsKey("sizeScaleFactor")) {
            sizeScaleFactor = (Float)initialisationData.get("sizeScaleFactor");
        }

        size *= sizeScaleFactor;
        size = Math.max(size, 75);
        diameter = size;

        OfferSession.OffersCorner corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
        if(initialisationData.containsKey("corner")) {
            corner = (OfferSession.OffersCorner)initialisationData.get("corner");
        }

        // diameter must already be set, because the starting position is pushed one diameter off
        // screen.
        setPosition(determineInitialPositionFromCorner(corner));

        float angle = 45.0f;
        if(initialisationData.containsKey("releaseAngle")) {
            angle = (Float)initialisationData.get("releaseAngle");
        }

        // The release angle is given in degrees. At 45 degrees from the bottom-right corner the
        // direction is (-0.707, 0.707), heading left and up into the screen.
        float angleRadians = (float)Math.toRadians(angle);
        direction = determineInitialDirectionsFromCorner(corner, angleRadians);
        speed = targetSpeed;
        rotation = new PointF(0.0f, 0.0f);
        // The bubble and reflection are scaled by the radius on both axes.
        scale = new PointF(radius(), radius());

        iconScaleFactor = 0.65f;
        if (initialisationData.containsKey("iconScale")) {
            iconScaleFactor = (Float)initialisationData.get("iconScale");
        }

        // The icon factor is floored at 0.5. With radius 37.5 and the default 0.65, the icon scale
        // is 24.375.
        iconScaleFactor = Math.max(iconScaleFactor, 0.5f);

        float finalScale = radius()*iconScaleFactor;
        iconScale = new PointF(finalScale, finalScale);

        collisionEnabled = true;
        allowCollisionChanges = false;

        boolean tapToRelease = false;
        if (initialisationData.containsKey("tapToRelease")) {
            tapToRelease = (Boolean)initialisationData.get("tapToRelease");
        }

        // Called here so a draw before the first update already has valid matrices.
        updateMatrices();

        StateMachine theStateMachine = new StateMachine();

        // By default introdelay hands over to releasewithvelocity with release type "auto".
        // tapToRelease adds the transtocorner and corner states, routes introdelay to
        // transtocorner, and uses release type "cornerTap".
        String postIntroDelayState = "releasewithvelocity";
        String releaseType = "auto";
        if (tapToRelease) {
            BubbleNodeStateTransitionToCorner transToCornerState = new BubbleNodeStateTransitionToCorner(this);

            float cornerOffsetScaleFactor = 1.0f;
            if (initialisationData.containsKey("cornerOffsetScaleFactor")) {
                cornerOffsetScaleFactor = (Float)initialisationData.get("cornerOffsetScaleFactor");
            }

            // The target is derived from iconScale, so this must come after iconScale is set
            // above.
            transToCornerState.setTargetPos(determineTransitionToCornerTargetPosFrom(corner, cornerOffsetScaleFactor));
            transToCornerState.setOfferId(offer.getId().toString());
            transToCornerState.setInvertedYAxis(false);
            transToCornerState.setInvertedXAxis(true);
            transToCornerState.parseProperties(initialisationData);

            BubbleNodeStateCorner cornerState = new BubbleNodeStateCorner(this);
            cornerState.setInvertedYAxis(false);
            cornerState.setInvertedXAxis(true);
            cornerState.parseProperties(initialisationData);

            theStateMachine.addState(transToCornerState, "transtocorner");
            theStateMachine.addState(cornerState, "corner");

            postIntroDelayState = "transtocorner";
            releaseType = "cornerTap";
        }

        BubbleNodeStateIntroDelay introDelayState = new BubbleNodeStateIntroDelay(this);
        introDelayState.parseProperties(initialisationData);
        introDelayState.setNextState(postIntroDelayState);

        theStateMachine.addState(introDelayState, "introdelay");

        BubbleNodeStateRelease releaseState = new BubbleNodeStateRelease(this);

        BubbleNodeStateReleaseWithVelocity releaseWithVelocityState = new BubbleNodeStateReleaseWithVelocity(this, releaseType);
        releaseWithVelocityState.parseProperties(initialisationData);

        BubbleNodeStateFloating floatingState = new BubbleNodeStateFloating(this);
        // Passes the current scale object itself to the floating state.
        floatingState.setOriginalScale(scale);
        floatingState.setInvertedYAxis(false);
        floatingState.setInvertedXAxis(true);
        floatingState.parseProperties(initialisationData);

        BubbleNodeStatePop popState = new BubbleNodeStatePop(this);
        popState.setOffer(offer);
        popState.parseProperties(initialisationData);

        BubbleNodeStateSwipeOffRight swipeRightState = new BubbleNodeStateSwipeOffRight(this);
        swipeRightState.parseProperties(initialisationData);

        BubbleNodeStateFadeOff fadeOffState = new BubbleNodeStateFadeOff(this);
        fadeOffState.parseProperties(initialisationData);

        BubbleNodeStateClose closeState = new BubbleNodeStateClose(this);

        theStateMachine.addState(releaseWithVelocityState, "releasewithvelocity");
        theStateMachine.addState(releaseState, "release");
        theStateMachine.addState(floatingState, "floating");
        theStateMachine.addState(popState, "pop");
        theStateMachine.addState(swipeRightState, "swipeoffright");
        theStateMachine.addState(fadeOffState, "fadeoff");
        theStateMachine.addState(closeState, "close");

        // Every bubble begins in introdelay, whichever branch built the states.
        theStateMachine.setState("introdelay");

        // The field is assigned only after all states are added, so the update and touch methods
        // reach a fully built machine.
        stateMachine = theStateMachine;

        List<Behaviour> theBehaviours = new ArrayList<>(2);

        float rotZRate = 0.0f;
        if (initialisationData.containsKey("rotationRateZ")) {
            rotZRate = (Float)initialisationData.get("rotationRateZ");
        }

        // The rate is given in degrees and converted to radians; with no key the bubble does not
        // spin.
        float rotationRateZRadians = (float)Math.toRadians(rotZRate);
        theBehaviours.add(new BubbleNodeBehaviourBubbleRotation(rotationRateZRadians));

        // The offer's transition type picks the icon transition behaviour, each with the value
        // 2.0. An unrecognised type adds none, leaving only the rotation behaviour. The type must
        // not be null, since equals is called on it.
        if (offer.getTransitionType().equals("none")) {
            theBehaviours.add(new BubbleNodeBehaviourIconTransitionSwitch(2.0));
        } else if (offer.getTransitionType().equals("fade")) {
            theBehaviours.add(new BubbleNodeBehaviourIconTransitionFade(2.0, this, IconTransitionFadeStateFade.FadeType.LINEAR));
        } else if (offer.getTransitionType().equals("fade-overlay")) {
            theBehaviours.add(new BubbleNodeBehaviourIconTransitionFade(2.0, this, IconTransitionFadeStateFade.FadeType.LINEAR_OVERLAY));
        } else if (offer.getTransitionType().equals("flip")) {
            theBehaviours.add(new BubbleNodeBehaviourIconTransitionFlip(2.0, this));
        } else if (offer.getTransitionType().equals("scale")) {
            theBehaviours.add(new BubbleNodeBehaviourIconTransitionScale(2.0, this));
        }

        this.behaviours = theBehaviours;
    }

    private void createIconSprite() {
        OffersLog.i("Offers", "Creating icon with images: "+this.imageData);
        // More than one image gives a sprite array; otherwise a single sprite is built from the
        // first image, so imageData must not be empty.
        if (offer.offerImageCount() > 1) {
            this.iconSprite = new SpriteArrayOpenGLImpl(context, this.offer.getId().toString(), this.imageData, null);
        } else {
            this.iconSprite = new SpriteOpenGLImpl(this.getContext(), this.offer.getId().toString(), this.imageData.get(0), null, true);
        }
    }

    @Override
    public void shutdown() {
        OffersLog.d(LOG_TAG, "Shutdown");

        // Also nulls the receiver after shutting it down, so the node is left without it.
        stateMachine.shutdown();
        shutdownSprites();
        receiver.shutdown();
        receiver = null;
    }

    @Override
    public void processMessage(HashMap<String, Object> message) {

    }

    @Override
    public void update(double timestep, double nominalTimestepFactor) {

        // Event Queue
        processEventQueue();

        // While the sprites are shut down, canRecreateIcon is false and the flag stays set, so the
        // rebuild waits.
        if (recreateIconSprite && canRecreateIcon()) {
            doRecreateIconSprite();
            recreateIconSprite = false;
        }

        // Behaviours
        for(Behaviour behaviour : behaviours) {
            behaviour.update(timestep, nominalTimestepFactor, this);
        }

        // State
        stateMachine.updateState(timestep, nominalTimestepFactor);

        // Update Matrices linked to position & rotation etc for drawing
        updateMatrices();
    }

    private void processEventQueue() {
        if (USE_EVENT_QUEUE) {
            try {
                // Polls until the queue is empty, so events added by other threads during the
                // drain are also handled this frame. A failing event is caught inside
                // processEvent, so the rest of the queue still runs.
                Message event = eventQueue.poll();
                while (event != null) {
                    processEvent(event);
                    event = eventQueue.poll();
                }
            }
            catch (Throwable t) {
                OffersLog.e(LOG_TAG, "Failed to process event queue: " + t);
            }
        }
    }

    /**
     * Handles one queued event during update.
     * @param event The message event.
     */
    private void processEvent(Message event) {
        try {
            OffersLog.d(LOG_TAG, "Processing event: " + event);

            // The event kind is the ordinal of BubbleNotificationEvent stored in what.
            if (event.what == BubbleNotificationEvent.SHUTDOWN_SPRITES.ordinal()) {
                shutdownSprites();
            } else if (event.what == BubbleNotificationEvent.REMOVE_FROM_SCENE.ordinal()) {
                removeFromScene();
            } else if (event.what == BubbleNotificationEvent.REQUEST_RECREATE_ICON_SPRITE.ordinal()) {
                // The bitmap travels in obj and the image limit in arg1; anything else in obj is
                // logged and dropped.
                if (event.obj instanceof Bitmap) {
                    Bitmap image = (Bitmap) event.obj;
                    requestRecreateIconSprite(image, event.arg1);
                } else {
                    OffersLog.e("Offers", "Message object is incorrect type");
                }
            } else {
                OffersLog.e(LOG_TAG, "Invalid event type specified: " + event);
            }
        } catch (Throwable t) {
            OffersLog.e(LOG_TAG, "Failed to process event " + event + ": " + t);
        }
    }

    @Override
    public void draw(float[] projectionMatrix, boolean projectionMatrixChanged) {

        // The icon is drawn first with standard alpha blending. The bubble and reflection follow
        // with GL_ONE and GL_ONE_MINUS_SRC_COLOR, blending by source colour over the icon.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        if (iconSprite != null) {
            iconSprite.drawWithProjectionMatrix(projectionMatrix, projectionMatrixChanged);
        }

        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);

        if (bubbleSprite != null) {
            bubbleSprite.drawWithProjectionMatrix(projectionMatrix, projectionMatrixChanged);
        }

        if(bubbleSpriteReflection != null) {
            bubbleSpriteReflection.drawWithProjectionMatrix(projectionMatrix, projectionMatrixChanged);
        }
    }

    @Override
    public boolean hitTest(PointF point) {

        // The touch point has y measured downward, so the bubble's y is flipped by the screen
        // height. Example: height 1920 and position.y 100 compare against y 1820.
        RectF screenbounds = DeviceUtils.screenbounds(getContext());
        PointF currentPos = new PointF(position.x, (screenbounds.height()-position.y));

        float xdiff = (currentPos.x-point.x);
        float ydiff = (currentPos.y-point.y);

        float xdiff2 = xdiff*xdiff;
        float ydiff2 = ydiff*ydiff;

        float distSqr = (xdiff2+ydiff2);

        float radius = radius();
        float radiusSqr = radius * radius;

        // Points exactly on the rim count as hits.
        return distSqr <= radiusSqr;
    }

    @Override
    public boolean hitTest(PointF testPoint, float testRadius) {

        // Circle-overlap test in scene coordinates with no flip. Example: radius 37.5, testRadius
        // 37.5 and centres 75 apart give 5625 <= 5625, which returns true.
        PointF currentPos = new PointF(position.x, position.y);

        float xdiff = (currentPos.x-testPoint.x);
        float ydiff = (currentPos.y-testPoint.y);

        float xdiff2 = xdiff*xdiff;
        float ydiff2 = ydiff*ydiff;

        float distSqr = (xdiff2+ydiff2);

        float radius = radius();
        float radiusSqr = (radius+testRadius)*(radius+testRadius);

        return distSqr <= radiusSqr;
    }

    @Override
    public PointF velocity() {
        // Example: direction (-0.707, 0.707) at speed 30 gives a velocity of about (-21.2, 21.2).
        float velX = direction.x * speed;
        float velY = direction.y * speed;

        return new PointF(velX, velY);
    }

    @Override
    public void setScale(PointF scale) {
        // Keeps the caller's object itself, so later changes the caller makes to it show up in
        // this node.
        this.scale = scale;
    }

    @Override
    public PointF scale() {
        return scale;
    }

    @Override
    public void setRotation(PointF rotation) {
        this.rotation = rotation;
    }

    @Override
    public PointF rotation() {
        return rotation;
    }

    @Override
    public float radius() {
        return diameter * 0.5f;
    }

    @Override
    public void setCollisionEnabled(boolean enabled) {
        collisionEnabled = enabled;
    }

    @Override
    public boolean collisionEnabled() {
        return collisionEnabled;
    }

    @Override
    public void setAllowCollisionChanges(boolean enabled) {
        allowCollisionChanges = enabled;
    }

    @Override
    public boolean allowCollisionChanges() {
        return allowCollisionChanges;
    }

    @Override
    public void setAlphaMultiplier(float alpha) {
        // Stores the value and pushes it to each sprite that currently exists.
        alphaMultiplier = alpha;

        if (iconSprite != null) {
            iconSprite.setAlphaMultiplier(alpha);
        }
        if (bubbleSprite != null) {
            bubbleSprite.setAlphaMultiplier(alpha);
        }
        if (bubbleSpriteReflection != null) {
            bubbleSpriteReflection.setAlphaMultiplier(alpha);
        }
    }

    @Override
    public float alphaMultiplier() {
        return alphaMultiplier;
    }

    @Override
    public void setPosition(PointF position) {
        this.position = position;
    }

    @Override
    public PointF position() {
        return position;
    }

    @Override
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    public float speed() {
        return this.speed;
    }

    @Override
    public void setDirection(PointF direction) {

        /// Normalise the direction
        float lengthSqr = (direction.x*direction.x)+(direction.y*direction.y);

        // A zero-length vector is ignored and the previous direction is kept. Example: (3, 4) has
        // length 5 and is stored as (0.6, 0.8).
        if(lengthSqr > 0.0f) {
            float length = FloatMath.sqrt(lengthSqr);

            float normalisedX = direction.x / length;
            float normalisedY = direction.y / length;

            this.direction = new PointF(normalisedX, normalisedY);
        }
    }

    @Override
    public PointF direction() {
        return direction;
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public void recreateAssets() {

        // The bubble sprites recreate themselves. The icon goes through doRecreateIconSprite, so
        // it picks up the current imageData.
        if ( bubbleSprite != null ) {
            bubbleSprite.recreate();
        }

        if(bubbleSpriteReflection != null) {
            bubbleSpriteReflection.recreate();
        }

        if ( iconSprite != null ) {
            doRecreateIconSprite();
        }
    }

    @Override
    public void touchesBegan(MotionEvent event, View view) {
        // Touch handling belongs entirely to whichever state the machine is in.
        this.stateMachine.touchesBegan(event, view);
    }

    @Override
    public void touchesMoved(MotionEvent event, View view) {
        this.stateMachine.touchesMoved(event, view);
    }

    @Override
    public void touchesCancelled(MotionEvent event, View view) {
        this.stateMachine.touchesCancelled(event, view);
    }

    @Override
    public void touchesEnded(MotionEvent event, View view) {
        this.stateMachine.touchesEnded(event, view);
    }

    @Override
    public void gestureRecognized(GestureRecognizer gestureRecognizer) {
        this.stateMachine.gestureRecognized(gestureRecognizer);
    }

    private void updateMatrices() {

        // One array is built up in steps. The reflection gets translate and scale only. The z
        // rotation is added after that for the bubble sprite, so the reflection never spins. The
        // array is then reset for the icon, which is translated by position plus iconOffset,
        // scaled, and turned about the y axis.
        float[] modelMatrix = new float[16];
        Matrix.setIdentityM(modelMatrix, 0);

        // Bubble Reflection Sprite
        Matrix.translateM(modelMatrix, 0, this.position.x, this.position.y, 0.0f);
        Matrix.scaleM(modelMatrix, 0, scale.x, scale.y, 1.0f);

        if(bubbleSpriteReflection != null) {
            bubbleSpriteReflection.setMatrix(modelMatrix);
        }

        // Bubble sprite
        Matrix.rotateM(modelMatrix, 0, (float)Math.toDegrees(rotation.x), 0.0f, 0.0f, 1.0f);

        if(bubbleSprite != null) {
            bubbleSprite.setMatrix(modelMatrix);
        }

        // Icon
        Matrix.setIdentityM(modelMatrix, 0);
        float iconPosX = position.x + iconOffset.x;
        float iconPosY = position.y + iconOffset.y;

        Matrix.translateM(modelMatrix, 0, iconPosX, iconPosY, 0.0f);
        Matrix.scaleM(modelMatrix, 0, iconScale.x, iconScale.y, 1.0f);
        Matrix.rotateM(modelMatrix, 0, (float)Math.toDegrees(iconRotation.y), 0.0f, 1.0f, 0.0f);

        if (iconSprite != null) {
            iconSprite.setMatrix(modelMatrix);
        }
    }

    /**
     * Places the bubble one diameter beyond the chosen corner, fully off screen. Example:
     * bottom-right with right 1080 and diameter 75 gives (1155, -75).
     */
    private PointF determineInitialPositionFromCorner(OfferSession.OffersCorner corner) {

        RectF screenbounds = DeviceUtils.screenbounds(getContext());
        float xpos = 0.0f;
        float ypos = 0.0f;

        switch (corner) {
            case OFFERS_CORNER_BOTTOM_RIGHT:
                xpos = screenbounds.right + diameter;
                ypos = -diameter;
                break;
            case OFFERS_CORNER_BOTTOM_LEFT:
                xpos = -diameter;
                ypos = -diameter;
                break;
            case OFFERS_CORNER_TOP_LEFT:
                xpos = -diameter;
                ypos = screenbounds.bottom + diameter;
                break;
            case OFFERS_CORNER_TOP_RIGHT:
                xpos = screenbounds.right + diameter;
                ypos = screenbounds.bottom + diameter;
                break;
        }

        return new PointF(xpos, ypos);
    }

    /**
     * The horizontal sign points away from the corner's side and the vertical sign points into the
     * screen. The angle is measured from the horizontal.
     */
    private PointF determineInitialDirectionsFromCorner(OfferSession.OffersCorner corner, float angleRadians) {
        float dirX = 0.0f;
        float dirY = 0.0f;

        switch (corner) {
            case OFFERS_CORNER_BOTTOM_RIGHT:
                dirX = -FloatMath.cos(angleRadians);
                dirY = FloatMath.sin(angleRadians);
                break;
            case OFFERS_CORNER_BOTTOM_LEFT:
                dirX = FloatMath.cos(angleRadians);
                dirY = FloatMath.sin(angleRadians);
                break;
            case OFFERS_CORNER_TOP_LEFT:
                dirX = FloatMath.cos(angleRadians);
                dirY = -FloatMath.sin(angleRadians);
                break;
            case OFFERS_CORNER_TOP_RIGHT:
                dirX = -FloatMath.cos(angleRadians);
                dirY = -FloatMath.sin(angleRadians);
                break;
        }

        return new PointF(dirX, dirY);
    }

    /**
     * The target sits inside the chosen corner, inset by iconScale.x times the factor on both
     * axes. Example: bottom-left with iconScale 24.375 and factor 1 gives (24.375, 24.375).
     */
    private PointF determineTransitionToCornerTargetPosFrom(OfferSession.OffersCorner corner, float cornerOffsetScaleFactor) {

        RectF screenbounds = DeviceUtils.screenbounds(getContext());
        PointF targetPos = new PointF(0.0f, 0.0f);

        switch (corner) {
            case OFFERS_CORNER_BOTTOM_RIGHT:
                PointF cornerOffset = new PointF(-iconScale.x*cornerOffsetScaleFactor, iconScale.x*cornerOffsetScaleFactor);
                targetPos = new PointF(screenbounds.right + cornerOffset.x, cornerOffset.y);
                break;
            case OFFERS_CORNER_BOTTOM_LEFT:
                cornerOffset = new PointF(iconScale.x*cornerOffsetScaleFactor, iconScale.x*cornerOffsetScaleFactor);
                targetPos = new PointF(cornerOffset.x, cornerOffset.y);
                break;
            case OFFERS_CORNER_TOP_LEFT:
                cornerOffset = new PointF(iconScale.x*cornerOffsetScaleFactor, -iconScale.x*cornerOffsetScaleFactor);
                targetPos = new PointF(cornerOffset.x, screenbounds.bottom + cornerOffset.y);
                break;
            case OFFERS_CORNER_TOP_RIGHT:
                cornerOffset = new PointF(-iconScale.x*cornerOffsetScaleFactor, -iconScale.x*cornerOffsetScaleFactor);
                targetPos = new PointF(screenbounds.right + cornerOffset.x, screenbounds.bottom + cornerOffset.y);
                break;
        }

        return targetPos;
    }

    /**
     * Each sprite is shut down and then nulled. Drawing, alpha and matrix updates then skip it,
     * and canRecreateIcon returns false.
     */
    private void shutdownSprites() {
        if ( bubbleSprite != null ) {
            this.bubbleSprite.shutdown();
            this.bubbleSprite = null;
        }

        if (bubbleSpriteReflection != null) {
            this.bubbleSpriteReflection.shutdown();
            this.bubbleSpriteReflection = null;
        }

        if (this.iconSprite != null) {
            this.iconSprite.shutdown();
            this.iconSprite = null;
        }
    }

    private void removeFromScene() {
        // Only reached from processEvent, so removal always happens during update.
        Scenegraph.getInstance().removeNode(this);
    }

    private void requestRecreateIconSprite(Bitmap image, int imageLimit) {

        // An image is appended only while the list is smaller than the limit. Example: with limit
        // 3 a list of 2 grows, and a list of 3 ignores the image.
        if (this.imageData.size() < imageLimit) {
            this.imageData.add(image);
            this.recreateIconSprite = true;
        }
    }

    /**
     * Runs on the Handler 500 ms after activateOffer. It needs a telemetry handler from
     * initialise, since that handler is dereferenced unchecked.
     */
    private void deferredActivation() {
        // Call back into the app with the activation
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("index", this.index);
        eventData.put("iconIndex", this.getIconIndex());
        this.offerGuiTelemetryHandler.offerWasActivatedWithData(this.offer, eventData);

        OfferGuiSession guiSession = offerGuiSession.get();
        if (guiSession != null) {
            guiSession.activateOfferWithData(this.offer, eventData);
        }

        // Queue removal of the node from the scene
        Message message = Message.obtain();
        message.what = BubbleNotificationEvent.REMOVE_FROM_SCENE.ordinal();
        this.eventQueue.add(message);
    }

    @Override
    public void setIconScale(PointF scale) {
        iconScale = scale;
    }

    @Override
    public PointF getIconScale() {
        return iconScale;
    }

    @Override
    public float iconScaleFactor() {
        return iconScaleFactor;
    }

    @Override
    public void setIconOffset(PointF offset) {
        this.iconOffset = offset;
    }

    @Override
    public float targetSpeed() {
        return targetSpeed;
    }

    public int getIconIndex() {
        return iconIndex;
    }

    public void setIconIndex(int iconIndex) {
        this.iconIndex = iconIndex;
    }

    public Sprite getIconSprite() {
        return iconSprite;
    }

    public boolean isInTransition() {
        return inTransition;
    }

    public void setInTransition(boolean inTransition) {
        this.inTransition = inTransition;
    }

    public int getNextIconIndex() {
        return nextIconIndex;
    }

    public void setNextIconIndex(int nextIconIndex) {
        this.nextIconIndex = nextIconIndex;
    }

    public PointF getIconRotation() {
        return iconRotation;
    }

    public void setIconRotation(PointF iconRotation) {
        this.iconRotation = iconRotation;
    }

    public boolean isIconScaleLocked() {
        return iconScaleLock;
    }

    public void setIconScaleLocked(boolean iconScaleLock) {
        this.iconScaleLock = iconScaleLock;
    }

    public PointF getOriginalIconScale() {
        // Derived afresh from radius and iconScaleFactor, so it ignores any scale set through
        // setIconScale.
        float originalIconScaleAllAxes = radius() * iconScaleFactor;
        return new PointF(originalIconScaleAllAxes, originalIconScaleAllAxes);
    }

    @Override
    public void activateOffer(Intent intent) {
        // Each intent names its bubble through ownerhashcode, with 0 when absent, and intents for
        // other bubbles are ignored.
        int hashcode = intent.getIntExtra("ownerhashcode", 0);
        if(hashcode == this.hashCode()) {
            try {
                // new Handler() binds to the calling thread's Looper and throws when that thread
                // has none; the catch logs this, and the sprite shutdown below is still queued.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        deferredActivation();
                    }
                }, 500);
            } catch (Throwable t) {
                OffersLog.e(LOG_TAG, "Exception occured trying to queue up deferred activation: " + t);
            }

            // The sprite shutdown is queued right away, so the bubble disappears on the next
            // update while activation is reported 500 ms later.
            Message message = Message.obtain();
            message.what = BubbleNotificationEvent.SHUTDOWN_SPRITES.ordinal();
            eventQueue.add(message);
        }
    }

    @Override
    public void closeOffer(Intent intent) {
        int hashcode = intent.getIntExtra("ownerhashcode", 0);
        if(hashcode == this.hashCode()) {
            // Reports the close to telemetry, then queues removal from the scene.
            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put("index", this.index);
            eventData.put("iconIndex", this.getIconIndex());
            this.offerGuiTelemetryHandler.offerWasClosedWithData(this.offer, eventData);

            Message message = Message.obtain();
            message.what = BubbleNotificationEvent.REMOVE_FROM_SCENE.ordinal();
            eventQueue.add(message);
        }
    }

    @Override
    public void removeNode(Intent intent) {
        int hashcode = intent.getIntExtra("ownerhashcode", 0);
        if(hashcode == this.hashCode()) {
            // Queues removal with no telemetry, unlike closeOffer.
            Message message = Message.obtain();
            message.what = BubbleNotificationEvent.REMOVE_FROM_SCENE.ordinal();
            eventQueue.add(message);
        }
    }

    @Override
    public void offerReleased(Intent intent) {
        int hashcode = intent.getIntExtra("ownerhashcode", 0);
        if(hashcode == this.hashCode()) {
            // Reports the release to telemetry and to the session if it still exists; nothing is
            // queued.
            HashMap<String, Object> eventData = new HashMap<>();
            eventData.put("index", this.index);
            eventData.put("iconIndex", this.getIconIndex());
            this.offerGuiTelemetryHandler.offerWasReleasedWithData(this.offer, eventData);

            OfferGuiSession guiSession = offerGuiSession.get();
            if (guiSession != null) {
                guiSession.offerWasReleasedWithData(this.offer, eventData);
            }
        }
    }

    @Override
    public void offerImagesUpdated(Intent intent) {
        // The identifier defaults to 0 when absent and must match this node's offer id. imageLimit
        // defaults to 1.
        Long offerIdentifier = intent.getLongExtra("identifier", 0);
        if (offerIdentifier.equals(offer.getId())) {
            OffersLog.i("Offers", "received images updated notification for offer: "+offer.getId());

            // now we have to get the new image into the gui
            int imageLimit = intent.getIntExtra("imageLimit",1);
            byte[] newImageData = intent.getByteArrayExtra("image");

            this.requestImageToBeRecreated(newImageData, imageLimit);
        }
    }

    private void requestImageToBeRecreated(byte[] imageBytes, int imageLimit) {

        // Decoding happens in the callback. Only the finished bitmap is queued, so imageData and
        // the sprite change only within update.
        Bitmap image = createBitmapFromImageData(imageBytes);

        if (image != null) {
            if (USE_EVENT_QUEUE) {
                // Register event to process on the next update loop
                Message message = Message.obtain();
                message.what = BubbleNotificationEvent.REQUEST_RECREATE_ICON_SPRITE.ordinal();
                message.arg1 = imageLimit;
                message.obj = image;
                eventQueue.add(message);
            }
        } else {
            OffersLog.w("Offers", "Failed to generate bitmap from byte data when updating images");
        }
    }

    private Bitmap createBitmapFromImageData(byte[] imageBytes) {
        Bitmap bitmap = null;
        try {
            // A null or undecodable array ends with a null bitmap: decodeByteArray returns null on
            // bad data, and any exception is caught.
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, null);
        } catch (Throwable t) {
            OffersLog.e("Offers", "Exception occurred trying to generate bitmap from byte data when updating images "+t);
        }
        return bitmap;
    }

    /**
     * Whether a pending icon sprite recreation may be carried out during update: not once the
     * sprites have been shut down, as an activated bubble's are.
     */
    private boolean canRecreateIcon() {
        return this.iconSprite != null;
    }

    private void doRecreateIconSprite() {
        OffersLog.i("Offers", "updating OpenGL images for offer: "+offer.getId());
        // A sprite array is updated in place with the full image list. A single sprite is shut
        // down and rebuilt, and createIconSprite chooses its type again from
        // offer.offerImageCount().
        if (this.iconSprite instanceof SpriteArrayOpenGLImpl) {
            OffersLog.i("Offers", "Updating icon source images with: "+this.imageData);
            SpriteArrayOpenGLImpl spriteArray = (SpriteArrayOpenGLImpl)this.iconSprite;
            spriteArray.updateWithBitmapImages(this.imageData);

        } else {
            // Doing it the more performance hungry way
            this.iconSprite.shutdown();
            this.createIconSprite();
        }
    }

    /**
     * Events travel as the ordinal of these constants in Message.what; the code that sends them
     * and processEvent both use ordinal().
     */
    enum BubbleNotificationEvent {
        SHUTDOWN_SPRITES,
        REMOVE_FROM_SCENE,
        REQUEST_RECREATE_ICON_SPRITE,
    }
}

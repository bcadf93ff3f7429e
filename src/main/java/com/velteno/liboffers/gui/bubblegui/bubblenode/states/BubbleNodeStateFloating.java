/*
 * Drives a bubble node while it drifts freely: each update moves it along its velocity, bounces it
 * off the screen edges, deflects it and another node when they touch, turns its heading at random
 * and eases its speed back to the node's target speed. Every update also animates the node's
 * scale, as an idle squash-and-stretch wobble or as a fading pulse after a collision, and springs
 * the icon offset along the last collision normal. Touches and gestures arrive through the
 * TouchEvents and GestureEvents callbacks: a pan drags the node and its release flings it, while a
 * tap either wobbles it or broadcasts an activation begin and requests the pop state. A local
 * broadcast receiver, created in enter and shut down in exit, turns dismiss and activation
 * broadcasts into state changes. update returns the requested next state name, or null to stay in
 * this state.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Random;

public class BubbleNodeStateFloating extends BubbleNodeStateImpl implements TouchEvents, GestureEvents
{
    private final static String     LOG_TAG = "Bubble-FloatingState";

	/**
	 * Idle wobble settings: index 0 multiplies the phase angle and index 1 is the scale amplitude,
	 * matching the frequency and amplitude keys in parseProperties.
	 */
	private final float[]		    oscillationDataX = new float[2];
	private final float[]           oscillationDataY = new float[2];

	/**
	 * Phase of the scale oscillation in degrees; it grows by nominalTimestepFactor each update and
	 * restarts at zero when a pulse starts or ends.
	 */
	private double 					counter;

	private boolean					held;
	private boolean					moved;
	/**
	 * Fraction of the remaining gap to the target scale covered per update; oscillateBubble raises
	 * it by 10% per update until it passes 0.9, so a reset to 0.05 or 0.1 makes the scale ease
	 * rather than snap.
	 */
	private float					lerp;

	private final float				scaleCompensation;
	private PointF 					originalScale;

    private BubbleNodeStateFloatingBroadcastReceiver receiver;

    /**
     * State name returned by update; null keeps this state, and enter clears it.
     */
    private String nextState;

    //on screen collisions (collisions with other nodes)
    private final float []	        oscillationCollisionData = {50, 5};
    /**
     * Pulse strength: 1.0 after a node collision, 0.6 after an edge hit or tap, and shrinking in
     * the second half of the pulse.
     */
    private float					oscillationCollisionScale;
    /**
     * Seconds left in the current pulse; a positive value selects the pulse branch in
     * oscillateBubble.
     */
    private float 					oscillationCollisionScaleTime;
    private float 					oscillationCollisionScaleDuration;

    //spring the icon to show collision
    private float 					initialIconSpringDuration;
    /**
     * Seconds left in the icon spring; update runs the spring only while this is positive.
     */
    private float 					currentIconSpringDuration;

    //expand the bubble before popping
    private float 					expandDuration;
    private float 					expandCurrentDuration;

    //this is the vector describing the current collision
    private PointF                  collisionVector;

    //this is a quick hack to stop a new node collision from occuring on the *same* node.
    private SceneNode               lastSceneNodeCollidedWith;

    //spin of angle
    private float					angleChangeTime;
    /**
     * Heading change in radians, drawn when the turn is recalculated and scaled by the current
     * fraction of target speed each time it is applied.
     */
    private float                   angleOffsetRadiansPerFrame;
    private float                   recalculateAngleChangeInitialDuration;
    /**
     * How long the current turn lasts: the configured duration divided by the fraction of target
     * speed, so a node at half its target speed keeps a turn twice as long.
     */
    private float					recalculateAngleChangeDuration;
    private final float []			angleChangeInitialData = {35, 15, 0};

    //pop method for tap interaction
    private enum PopMethod
    {
        EXPAND,
        TAP
    }
    private PopMethod popMethod;


    private final Random        randomNumberGenerator = new Random();
    private float				speedDampen;
    private boolean 			angleChangeEnabled;
    /**
     * Set by edge bounces and release flings so the next angle update draws a new turn at once.
     */
    private boolean 			forceRecalculateAngleChange;

    //triggers the edge collision wobble on the next update
    private boolean             doOnEdgeCollision;

    //false while this bubble's offer activation is in progress
    private boolean             canPop;

    private PointF              lastTranslation;

    private final static float  BUBBLE_EXPAND_SCALE = 30.0f;
    private final static float  BUBBLE_EXPAND_DURATION = 0.75f;
    /**
     * Seconds after enter during which edge bounces, node collisions and random turning are all
     * skipped; update counts it down.
     */
    private final static float  BUBBLE_IGNOREANGLECHANGEANDCOLLISIONS_DURATION = 1.5f;
    private float               ignoreAngleChangeAndCollisionsTime;
    private final static float  ICON_SPRING_DEFAULT_TIME = 1.5f;
    private boolean             invertedYAxis, invertedXAxis;


    /**
     * Fraction of a pulse's duration after which its strength starts shrinking on each update.
     */
    private final static float TIMEDIFF_PERCENTSCALE_COLLISION_THRESHOLD = 0.5f;

	/**
	 * Sets defaults that parseProperties may override; the per-visit state is reset again in
	 * enter.
	 */
	public BubbleNodeStateFloating(SceneNode owner)
	{
		super(owner);

		scaleCompensation = 1.0f;
        invertedYAxis = false;
        invertedXAxis = false;

        popMethod = PopMethod.TAP;

		oscillationDataX[0] = 2.25f;
		oscillationDataX[1] = 10.25f;

		oscillationDataY[0] = 4.75f;
		oscillationDataY[1] = 8.75f;

		//collision oscillation parameters
        ignoreAngleChangeAndCollisionsTime = BUBBLE_IGNOREANGLECHANGEANDCOLLISIONS_DURATION;

		speedDampen = 0.9f;
		angleChangeEnabled = true;
		forceRecalculateAngleChange = false;

        doOnEdgeCollision = false;

        canPop = true;
    }

	@Override
	public void parseProperties(HashMap<String, Object> propertiesToParse)
	{
		// Each key is applied only when present with the expected boxed type; a missing or
		// differently typed value leaves the current setting in place.
		Object property = propertiesToParse.get("floatingPopMethod");
		if( property instanceof PopMethod )
		{
			popMethod = (PopMethod) property;
		}

		property = propertiesToParse.get("floatingWobbleXFrequency");
		if( property instanceof Float )
		{
			oscillationDataX[0] = (float) property;
		}

		property = propertiesToParse.get("floatingWobbleXAmplitude");
		if( property instanceof Float )
		{
			oscillationDataX[1] = (float) property;
		}

		property = propertiesToParse.get("floatingWobbleYFrequency");
		if( property instanceof Float )
		{
			oscillationDataY[0] = (float) property;
		}

		property = propertiesToParse.get("floatingWobbleYAmplitude");
		if( property instanceof Float )
		{
			oscillationDataY[1] = (float) property;
		}

		property = propertiesToParse.get("collisionToNodeFrequency");
		if( property instanceof Float )
		{
			oscillationCollisionData[0] = (float) property;
		}

		property = propertiesToParse.get("collisionToNodeAmplitude");
		if( property instanceof Float )
		{
			oscillationCollisionData[1] = (float) property;
		}

		property = propertiesToParse.get("floatingAngleChangeEnabled");
		if( property instanceof Boolean )
		{
			angleChangeEnabled = (Boolean) property;
		}

		// Only the normal turn rate at index 0 is configurable; the reduced rates used during
		// collision pulses keep their defaults.
		property = propertiesToParse.get("floatingAngleChange");
		if( property instanceof Float )
		{
			angleChangeInitialData[0] = (float) property;
		}

        // Without this key the configured duration stays zero, so a new turn is drawn on every
        // angle update.
        property = propertiesToParse.get("floatingAngleChangeTime");
        if( property instanceof Float )
        {
            recalculateAngleChangeInitialDuration = (float) property;
        }

        property = propertiesToParse.get("floatingSpeedDampen");
		if( property instanceof Float )
		{
			speedDampen = (float) property;
		}
	}

	@Override
	public void enter()
	{
		OffersLog.d(LOG_TAG, "Enter");

		// Resets all per-visit state so a node entering floating again starts without a leftover
		// pulse, spring or pending state.
		held                  = false;
		moved                 = false;
        nextState             = null;
        // Restarts the grace period in which the node ignores edges, other nodes and turning.
        ignoreAngleChangeAndCollisionsTime = BUBBLE_IGNOREANGLECHANGEANDCOLLISIONS_DURATION;

		SceneNode owner = owner();

		if( owner != null )
		{
            // Lets other floating nodes change this node's heading and speed in their
            // onNodeCollision.
            owner.setAllowCollisionChanges( true );
        }

		counter                   = 0;
		// Starts the scale easing slowly so the scale moves gradually from whatever the previous
		// state left.
		lerp                      = 0.05f;

		oscillationCollisionScale = 0;
		oscillationCollisionScaleTime = 0;
		oscillationCollisionScaleDuration = 0;

		initialIconSpringDuration    = 0;
		currentIconSpringDuration    = 0;

        expandDuration               = 0 ;
        expandCurrentDuration        = 0;

		collisionVector = new PointF(0,0);
		lastSceneNodeCollidedWith = null;

		angleChangeTime = 0;
		recalculateAngleChangeDuration = 0;
		forceRecalculateAngleChange = false;

        doOnEdgeCollision = false;

        canPop = true;

        createReleaseAudioEffect();

		if( owner != null )
        {
            // Listens for dismiss and activation broadcasts while this state is active; exit shuts
            // the receiver down.
            receiver = new BubbleNodeStateFloatingBroadcastReceiver( this, owner.getContext() );
        }
	}

	@Override
	public void exit()
	{
		SceneNode owner = owner();
		if( owner != null )
		{
		    // Clears any spring offset still showing on the icon.
		    if( owner instanceof BubbleNode )
            {
                ((BubbleNode)owner).setIconOffset( new PointF(0,0 ) );
            }
            // Stops other nodes from changing this node's heading and speed once it leaves
            // floating.
            owner.setAllowCollisionChanges( false );
        }

        if( receiver != null )
        {
            // Unregistering and dropping the receiver stops broadcasts from changing nextState or
            // canPop after exit.
            receiver.shutdown();
            receiver = null;
        }
	}


    private class BubbleNodeStateFloatingBroadcastReceiver extends BroadcastReceiver
    {
         /**
          * Each callback looks the state up through this reference and drops the broadcast if it
          * has been cleared.
          */
         private final WeakReference<BubbleNodeStateFloating> owner;
         private final Context context;

        public BubbleNodeStateFloatingBroadcastReceiver( BubbleNodeStateFloating invokeOwner, Context invokeContext )
        {
            owner = new WeakReference<>( invokeOwner );
            context = invokeContext;

            // One receiver is registered under three filters; onReceive dispatches on the action
            // string.
            LocalBroadcastManager.getInstance( context ).registerReceiver( this, new IntentFilter( "dismissoffers" ) );
            LocalBroadcastManager.getInstance( context ).registerReceiver( this, new IntentFilter("offerActivationTransactionBegin") );
            LocalBroadcastManager.getInstance( context ).registerReceiver( this, new IntentFilter("offerActivationTransactionEnd") );

        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String intentAction = intent.getAction();
            if( intentAction.equals( "dismissoffers" ) )
            {
                BubbleNodeStateFloating localRef = owner.get();
                if( localRef != null )
                {
                    localRef.dismissOffer( intent );
                }
            }
            else if( intentAction.equals("offerActivationTransactionBegin") )
            {
                BubbleNodeStateFloating localRef = owner.get();
                if( localRef != null )
                {
                    localRef.offerActivationTransactionBegin( intent );
                }
            }
            else if( intentAction.equals("offerActivationTransactionEnd") )
            {
                BubbleNodeStateFloating localRef = owner.get();
                if( localRef != null )
                {
                    localRef.offerActivationTransactionEnd(intent);
                }
            }
        }

        public void shutdown()
        {
            // LocalBroadcastManager removes every filter registered for this receiver, so one call
            // covers all three.
            LocalBroadcastManager.getInstance( context ).unregisterReceiver( this );
        }
    }

    private void dismissOffer( Intent intent )
    {
        // Any dismiss broadcast sends this bubble to the fade-off state on its next update,
        // whatever the extras hold.
        nextState = "fadeoff";
    }


    private void offerActivationTransactionBegin( Intent intent )
    {
        SceneNode owner = owner();
        if( owner != null )
        {
            // Only the bubble whose owner hash code matches the extra stops popping on tap; other
            // bubbles leave canPop unchanged.
            int hashcode = intent.getIntExtra("ownerhashcode", 0);
            if( hashcode == owner.hashCode() )
            {
                canPop = false;
            }
        }
    }



    private void offerActivationTransactionEnd( Intent intent )
    {
        // The end broadcast is not filtered by hash, so every floating bubble can pop again after
        // it.
        canPop = true;
    }


    private void createReleaseAudioEffect()
    {
    }


    private void createCollisionAudioEffect()
    {
    }


	@Override
	public void touchesBegan(MotionEvent event, final View invoker)
	{
		// While held, update stops moving the node and only animates its scale and icon.
		held = true;
		moved = false;

		SceneNode owner = owner();
		if( owner != null )
		{
			// Turns collision off on the node while it is held; touchesEnded and touchesCancelled
			// turn it back on.
			owner.setCollisionEnabled(false);
		}

		// Cancels any running pulse so the drag starts from the idle wobble.
		oscillationCollisionScale = 0;
		oscillationCollisionScaleTime = 0;
		oscillationCollisionScaleDuration = 0;
		// Ending the pulse here also frees the last collided node, as oscillateBubble does.
		lastSceneNodeCollidedWith = null;

		lerp = 0.1f;

		// Starts each touch with a zero pan delta; pans overwrite it and touchesEnded reads it.
		lastTranslation = new PointF( 0, 0 );
	}


	/* touches move has now been processed as part of gesture recognizer */
	@Override
	public void touchesMoved(MotionEvent event, final View invoker)
	{
	}


	@Override
	public void touchesEnded(MotionEvent event, final View invoker)
	{
		// Only a touch that panned gets a fling; a plain press and release leaves the node where
		// it is.
		if( moved )
		{
			PointF pos   = new PointF( event.getX(),  event.getY());
			PointF prev  = new PointF( event.getX(),  event.getY());

			float dX = pos.x - prev.x;
			float dY = pos.y - prev.y;

			if( invertedYAxis )
			{
				dY = -dY;
			}
			if( invertedXAxis )
			{
				dX = -dX;
			}

			// The fling is the event difference plus the last pan delta, halved: with a zero
			// difference, a final delta of (20, -10) gives (10, -5), which moves the node once
			// more and becomes its heading.
			dX += lastTranslation.x;
			dY += lastTranslation.y;

			dX *= 0.5f;
			dY *= 0.5f;

			PointF translate = new PointF( dX, dY );

			updatePositionFromTouchEvent( translate );
			updateDirectionAndSpeedFromTouchEvent( translate );

			// Draws a fresh random turn on the next angle update instead of continuing the old
			// one.
			forceRecalculateAngleChange = true;
		}

		held = false;

		SceneNode owner = owner();
		if( owner != null )
		{
			owner.setCollisionEnabled( true );
		}

		lerp = 0.1f;
	}

	@Override
	public void touchesCancelled(final MotionEvent event, final View invoker)
	{
		// A cancelled touch releases the node without any fling, even if it was being panned.
		held = false;

		SceneNode owner = owner();
		if( owner != null )
		{
			owner.setCollisionEnabled( true );
		}

		lerp = 0.1f;
	}


	@Override
	public void gestureRecognized(GestureRecognizer recognizer)
	{
		if( recognizer instanceof PanGestureRecognizer )
		{
			// Marks the touch as a drag so touchesEnded applies a fling.
			moved = true;

			final PanGestureRecognizer panGesture = (PanGestureRecognizer)recognizer;
			PointF translate = panGesture.getDelta();

			// The delta is flipped before it is stored and applied, so the drag and the later
			// fling follow the same mirrored axes.
			if( invertedYAxis )
			{
				translate.y = -translate.y;
			}
			if( invertedXAxis )
			{
				translate.x = -translate.x;
			}

			// Kept for touchesEnded, which builds the release fling from it.
			lastTranslation = translate;

			updatePositionFromTouchEvent( translate );

			lerp = 0.1f;
		}
		else if( recognizer instanceof TapGestureRecognizer )
		{
			// With the expand method a tap only triggers the edge wobble on the next update.
			if( popMethod == PopMethod.EXPAND )
			{
				doOnEdgeCollision = true;
			}
            else if( popMethod == PopMethod.TAP )
            {
                // canPop is false between this bubble's activation begin and the next end
                // broadcast; a tap in that window only wobbles the bubble.
                if( canPop )
                {

                    SceneNode owner = owner();
                    if (owner != null)
                    {
                        // Tagging the broadcast with the owner's hash code lets other bubbles
                        // ignore it, while this bubble's own receiver turns canPop off; the pop
                        // itself is requested through nextState.
                        Intent popEventIntent = new Intent("offerActivationTransactionBegin");
                        popEventIntent.putExtra("ownerhashcode", owner.hashCode());
                        LocalBroadcastManager.getInstance(owner.getContext()).sendBroadcast(popEventIntent);

                        nextState = "pop";
                    }
                }
                else
                {
                    doOnEdgeCollision = true;
                }
            }
		}
	}

	private void updatePositionFromTouchEvent( PointF translate )
	{
		SceneNode owner = owner();
		if( owner != null )
		{
			// Moves the node by the delta directly, leaving its heading and speed unchanged.
			float xpos = owner.position().x + translate.x;
			float ypos = owner.position().y + translate.y;

			owner.setPosition( new PointF (xpos, ypos ) );
		}
	}


	private void updateDirectionAndSpeedFromTouchEvent( PointF translate )
	{
		SceneNode owner = owner();
		if( owner != null )
		{
			owner.setDirection( translate );
		}

		// Speed is thirty times the fling length, capped at 1000: a fling of (10, -5) has length
		// about 11.18 and gives about 335, which update then eases back toward the target speed.
		float speed = (translate.x * translate.x) + (translate.y * translate.y);
		speed = FloatMath.sqrt(speed);
		speed *= 30;

		if( owner != null )
		{
			owner.setSpeed( Math.min(speed, 1000.0f));
		}
	}


	@Override
	public String update(double timestep, double nominalTimestepFactor)
	{
		SceneNode owner = owner();
		// With no owner nothing moves and no state change is requested.
		if( owner == null )
		{
			return null;
		}

		// While held, position, heading and speed are left to the drag; only the scale and icon
		// animations below run.
		if( !held )
        {
            final Context context                  = owner.getContext();
            final RectF   rect                     = DeviceUtils.screenbounds( context );
            final PointF  position                 = owner.position();
            PointF        direction                = owner.direction();
            final PointF  velocity                 = owner.velocity();
            PointF        nominalScreenSizeFactors = DeviceUtils.nominalScreenSizeScaleFactorsComparedToiOS( rect, DeviceUtils.isRunningOnTabletDevice( context ) );

            // The new position uses the velocity read before the heading changes below, so a
            // bounce or turn shows up in the motion on the next update; the screen-size factors
            // scale each step.
            float         xpos                     = position.x + ( velocity.x * (float)timestep * nominalScreenSizeFactors.x );
            float         ypos                     = position.y + ( velocity.y * (float)timestep * nominalScreenSizeFactors.y );
            float         rad = owner.radius();

            // With zero tolerance the node bounces as soon as its circle crosses an edge: left and
            // top at 0, right and bottom at the screen bounds.
            final float   ACCURACY_VALUE           = 0;

            if( ignoreAngleChangeAndCollisionsTime <= 0 )
            {
                // A component is flipped only while it still points out of the screen, so a node
                // already past an edge and heading back in is not flipped again on the next
                // update.
                if (xpos - rad < -ACCURACY_VALUE)
                {
                    if (direction.x < 0)
                    {
                        OffersLog.d( LOG_TAG, "BOUNDSCOLLISION - HORIZONTAL");
                        direction.x = -direction.x;
                        doOnEdgeCollision = true;
                        forceRecalculateAngleChange = true;
                    }
                }
                else
                {
                    if (xpos + rad > rect.right + ACCURACY_VALUE)
                    {
                        if (direction.x > 0)
                        {
                            OffersLog.d( LOG_TAG, "BOUNDSCOLLISION - HORIZONTAL");
                            direction.x = -direction.x;
                            doOnEdgeCollision = true;
                            forceRecalculateAngleChange = true;
                        }
                    }
                }

                if (ypos - rad < -ACCURACY_VALUE)
                {
                    if (direction.y < 0)
                    {
                        OffersLog.d( LOG_TAG, "BOUNDSCOLLISION - VERTICLE");
                        direction.y = -direction.y;
                        doOnEdgeCollision = true;
                        forceRecalculateAngleChange = true;
                    }
                }
                else
                {
                    if (ypos + rad > rect.bottom + ACCURACY_VALUE)
                    {
                        if (direction.y > 0)
                        {
                            OffersLog.d( LOG_TAG, "BOUNDSCOLLISION - VERTICLE");
                            direction.y = -direction.y;
                            doOnEdgeCollision = true;
                            forceRecalculateAngleChange = true;
                        }
                    }
                }

                // A node met again while the pulse runs is ignored, because
                // lastSceneNodeCollidedWith is cleared only when the pulse ends or a touch begins.
                SceneNode collisionSceneNode = Scenegraph.getInstance().nodeCollision(owner);
                if (collisionSceneNode != null)
                {
                    if (collisionSceneNode != lastSceneNodeCollidedWith)
                    {
                        // The deflected heading replaces the one from the bounce checks.
                        direction = onNodeCollision(collisionSceneNode);

                        createCollisionAudioEffect();
                    }
                }

                // Turning runs after bounces and node collisions, so it bends whichever heading
                // they produced.
                if (angleChangeEnabled)
                {
                    direction = calculateFinalDirectionAfterAngleChange(direction, timestep);
                }
            }

            // Also reached after a tap, which sets the flag even during the grace period.
            if( doOnEdgeCollision )
            {
                OffersLog.d( LOG_TAG, "EDGECOLLISION" );
                onEdgeCollision();

                createCollisionAudioEffect();

                doOnEdgeCollision = false;
            }

            // Counting down only while positive leaves the value at or just below zero.
            if( ignoreAngleChangeAndCollisionsTime > 0 )
            {
                ignoreAngleChangeAndCollisionsTime -= timestep;
            }
            owner.setDirection(direction);
            owner.setPosition(new PointF(xpos, ypos));

            // Closes (1 - speedDampen) of the gap to the target speed per nominal step: at 0.9 and
            // a factor of 1, a speed of 300 with a target of 100 becomes 280.
            float speedDifference = ((BubbleNode)owner).targetSpeed() - owner.speed();
            owner.setSpeed( owner.speed() + (float)(speedDifference * ( 1.0 - speedDampen ) * (float)nominalTimestepFactor) );
		}

		/* always perform osc bubble */
		oscillateBubble(timestep,nominalTimestepFactor);

		// The spring runs only after a node collision has set its duration.
		if( currentIconSpringDuration > 0 )
		{
			updateIconSpringEffect(timestep);
		}

		// nextState stays set, so the same name is returned on every later update until enter
		// clears it.
		return nextState;
	}

	private PointF calculateFinalDirectionAfterAngleChange( PointF direction, double timestep )
	{
		float targetDirectionX;
		float targetDirectionY;

		SceneNode owner = owner();
		if( owner == null )
		{
			return direction;
		}

		// Turn rate in degrees per second: the configured rate normally, 15 while a pulse is 0.6
		// or weaker and 0 during the stronger node-collision pulse, so a node just struck keeps
		// its deflected heading.
		float angleChange = angleChangeInitialData[0];

		//a recent collision reduces the angle change
		if( oscillationCollisionScale > 0 )
		{
			if( oscillationCollisionScale > 0.6f )
			{
				angleChange = angleChangeInitialData[2];

			}
			else
			{
				angleChange = angleChangeInitialData[1];
			}
		}

        // atan2 takes x first, so the angle is measured from the +y axis; sin then gives x and cos
        // gives y below, returning a unit vector.
        float direction2Rad = (float)Math.atan2(direction.x, direction.y);
        // Turning is scaled by how close the node is to its target speed.
        final float fractionOfTargetSpeed =  owner.speed() / ((BubbleNode)owner).targetSpeed();

        angleChangeTime += timestep;

        if( forceRecalculateAngleChange || angleChangeTime > recalculateAngleChangeDuration )
        {
            // The offset keeps the timestep from the update that drew it: 35 degrees at a timestep
            // of 1/60 gives about 0.0102 radians per update.
            angleOffsetRadiansPerFrame = (float)( Math.toRadians( angleChange ) * timestep );

            // Picks the turn's sign from the random draw, so turns go either way.
            if ( randomNumberGenerator.nextInt() % 100 > 50 )
            {
                angleOffsetRadiansPerFrame = -angleOffsetRadiansPerFrame;
            }

            // At half the target speed the turn lasts twice the configured duration.
            recalculateAngleChangeDuration = recalculateAngleChangeInitialDuration / fractionOfTargetSpeed;

            angleChangeTime = 0;
            forceRecalculateAngleChange = false;
        }

        direction2Rad += angleOffsetRadiansPerFrame * fractionOfTargetSpeed;

        targetDirectionX = FloatMath.sin(direction2Rad);
        targetDirectionY = FloatMath.cos(direction2Rad);

        return new PointF(targetDirectionX, targetDirectionY);
	}


	private void onEdgeCollision()
	{
		// A 0.6-strength pulse of half a second; restarting the phase and raising the easing to
		// 0.5 makes the wobble show at once.
		oscillationCollisionScale = 0.6f;
		oscillationCollisionScaleDuration = 0.5f;
		oscillationCollisionScaleTime = oscillationCollisionScaleDuration;

		counter = 0;
		lerp    = 0.5f;
	}

	private PointF onNodeCollision(SceneNode collideWith)
	{
		SceneNode owner = owner();
		if( owner == null )
		{
			return new PointF( 0, 0 );
		}

		// Unit normal pointing from the other node to this one.
		float dX = owner.position().x - collideWith.position().x;
		float dY = owner.position().y - collideWith.position().y;

		float l = (dX * dX) + (dY * dY);
		l = FloatMath.sqrt(l);

		dX /= l;
		dY /= l;

		float dirChange = 0.5f;

		// Each heading moves halfway toward its side of the normal: heading (1, 0) with normal (0,
		// 1) becomes (0.5, 0.5), and the other node's heading moves halfway toward the opposite
		// normal.
		float dX_c = owner.direction().x + ((dX - owner.direction().x) * dirChange);
		float dY_c = owner.direction().y + ((dY - owner.direction().y) * dirChange);

		PointF directionToSet = new PointF(dX_c, dY_c);

		dX_c = collideWith.direction().x + (((-dX) - collideWith.direction().x) * dirChange);
		dY_c = collideWith.direction().y + (((-dY) - collideWith.direction().y) * dirChange);

		// The other node changes only if it allows collision changes, which this state turns on in
		// enter and off in exit.
		if(collideWith.allowCollisionChanges() )
		{
			collideWith.setDirection(new PointF(dX_c, dY_c));
		}

        // Half the speed gap is added to the other node and taken from this one: speeds 400 and
        // 200 give 100, ending at 300 each, with the other node capped at 1000.
        float speedDifferenceFromSelfToColliding = Math.abs(owner.speed() - collideWith.speed()) * 0.5f;
		float collideWithSpeed = collideWith.speed() + speedDifferenceFromSelfToColliding;

		if( collideWith.allowCollisionChanges() )
		{
			collideWith.setSpeed(Math.min(collideWithSpeed,1000));
		}

		float ownerSpeed = owner.speed() - speedDifferenceFromSelfToColliding;
		// This node's speed is capped at 1000 and never set below its target speed; the cap is
		// checked first.
		if( ownerSpeed > 1000 )
		{
			ownerSpeed = 1000;
		}
		else if( ownerSpeed < ((BubbleNode)owner).targetSpeed() )
		{
			ownerSpeed = ((BubbleNode)owner).targetSpeed();
		}

		owner.setSpeed(ownerSpeed);

		// Starts a full-strength 0.75-second pulse and a 1.5-second icon spring along the normal.
		oscillationCollisionScale = 1.0f;
		oscillationCollisionScaleDuration = 0.75f;
		oscillationCollisionScaleTime = oscillationCollisionScaleDuration;

		lerp = 0.5f;

		initialIconSpringDuration    = ICON_SPRING_DEFAULT_TIME;
		currentIconSpringDuration    = initialIconSpringDuration;

		collisionVector = new PointF(dX, dY);
		// Remembered so the same node is not handled again on every update while they overlap.
		lastSceneNodeCollidedWith = collideWith;

		return directionToSet;
	}

	private void oscillateBubble(double timestep, double nominalTimestepFactor)
	{
		SceneNode owner = owner();
		if( owner == null )
		{
			return;
		}

		float oscAmplitudeFinalX = 0;
		float oscAmplitudeFinalY = 0;

		float osc_frequency;
		float osc_amplitude;

		// A running collision pulse takes priority over the idle wobble.
		if( oscillationCollisionScaleTime > 0 )
		{
			osc_frequency = oscillationCollisionData[0];
			osc_amplitude = oscillationCollisionData[1];

			osc_amplitude *= oscillationCollisionScale;

            final float angleRadians = (float)Math.toRadians(counter);
			// X and Y get the same offset, so the pulse grows and shrinks the node evenly;
			// frequency 50 on a phase in degrees makes it fast.
			oscAmplitudeFinalX = FloatMath.sin(angleRadians * osc_frequency) * osc_amplitude;
            oscAmplitudeFinalY = FloatMath.sin(angleRadians * osc_frequency) * osc_amplitude;

            // Past half the pulse the strength shrinks each update: with 0.3 of 0.75 seconds left,
            // timeDiff is 0.6 and the strength is multiplied by 0.9.
            float timeDiff = 1.0f - (oscillationCollisionScaleTime / oscillationCollisionScaleDuration );
            if( timeDiff > TIMEDIFF_PERCENTSCALE_COLLISION_THRESHOLD )
            {
                final float invertScale = 1.0f - (timeDiff - TIMEDIFF_PERCENTSCALE_COLLISION_THRESHOLD );
                oscillationCollisionScale *= invertScale;
            }

			oscillationCollisionScaleTime -= timestep;

			// Ending the pulse restores the idle wobble easing and lets the last collided node
			// trigger a collision again.
			if( oscillationCollisionScaleTime < 0 )
			{
				oscillationCollisionScale          = 0;
				oscillationCollisionScaleDuration  = 0;
				oscillationCollisionScaleTime      = oscillationCollisionScaleDuration;
				counter                            = 0;
                lerp                               = 0.1f;

				lastSceneNodeCollidedWith          = null;
			}

		}
        else if( expandDuration > 0 )
        {
            oscAmplitudeFinalX = (1.0f - (expandCurrentDuration / expandDuration)) * BUBBLE_EXPAND_SCALE;
            oscAmplitudeFinalY = (1.0f - (expandCurrentDuration / expandDuration)) * BUBBLE_EXPAND_SCALE;

            expandCurrentDuration -= timestep;
            if( expandCurrentDuration <= 0 )
            {
                expandCurrentDuration = 0;
                nextState = "pop";
            }
        }
		else
		{
			float angleRadians = (float)Math.toRadians(counter);
			// Absolute sine and cosine keep the wobble at or above the original scale, and the
			// different rates and phases for X and Y make the node squash rather than just grow.
			oscAmplitudeFinalX = Math.abs( FloatMath.sin( oscillationDataX[0] * angleRadians) ) * oscillationDataX[1];
			oscAmplitudeFinalY = Math.abs( FloatMath.cos( oscillationDataY[0] * angleRadians) ) * oscillationDataY[1];
		}

        // The phase advances per nominal frame rather than per second.
        counter += nominalTimestepFactor;

		// originalScale must be set through setOriginalScale before the first update reaches this
		// line.
		PointF targetScale = new PointF(originalScale.x + (oscAmplitudeFinalX / scaleCompensation), originalScale.y + (oscAmplitudeFinalY / scaleCompensation));
		PointF currentScale = owner.scale();

		float scaleX = currentScale.x + ( (targetScale.x - currentScale.x) * lerp);
		float scaleY = currentScale.y + ( (targetScale.y - currentScale.y) * lerp);

		// Starting from 0.05, the growth stops after 31 updates at about 0.96.
		if( lerp < 0.9f )
			lerp *= 1.1f;
		owner.setScale(new PointF(scaleX, scaleY));
	}

	private void updateIconSpringEffect(double timestep)
	{
		SceneNode owner = owner();
		if( owner == null )
		{
			return;
		}

		currentIconSpringDuration -= timestep;

		float numberOfSprings = 3;
		// The offset swings along the collision normal by up to 3 units, and timeDampen fades it
		// linearly to zero over the spring's duration.
		float iconOffsetScale = FloatMath.sin(currentIconSpringDuration * 20) * numberOfSprings;

		float timeDampen = currentIconSpringDuration / initialIconSpringDuration;

		float targetIconOffsetX = collisionVector.x * iconOffsetScale * timeDampen;
		float targetIconOffsetY = collisionVector.y * iconOffsetScale * timeDampen;

		if( owner instanceof BubbleNode )
        {
            ((BubbleNode)owner).setIconOffset( new PointF(targetIconOffsetX, targetIconOffsetY) );
        }

		// Once the time runs out the offset is zeroed so the icon rests centred.
		if( currentIconSpringDuration < 0 )
		{
		    if( owner instanceof BubbleNode )
            {
                ((BubbleNode)owner).setIconOffset( new PointF( 0, 0 ) );
            }
			currentIconSpringDuration = 0;
		}
	}

	/**
	 * Base scale that all scale animation is built around; it must be set before the first update.
	 */
	public void setOriginalScale( PointF scale )
	{
		originalScale = scale;
	}

    /**
     * Flips the vertical component of drag and fling deltas.
     */
    public void setInvertedYAxis( boolean invert )
    {
        invertedYAxis = invert;
    }

    /**
     * Flips the horizontal component of drag and fling deltas.
     */
    public void setInvertedXAxis( boolean invert )
    {
        invertedXAxis = invert;
    }
}

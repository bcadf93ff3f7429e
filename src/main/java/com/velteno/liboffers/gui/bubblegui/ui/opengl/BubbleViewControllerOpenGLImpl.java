/*
 * OpenGL implementation of the bubble view controller, and also the layout that holds the GL view,
 * a grey background layer and the badge. Each update tick advances the Scenegraph singleton under
 * SCENE_LOCK and works out again whether the background layer shows. During a cleanup it waits for
 * the bubbles to leave, removes any left after DISMISS_TIME, then tells the delegate. Drawing and
 * surface changes on the GL thread take the same lock, so the scene is never updated and drawn at
 * the same time. Detaching from the window unregisters the receiver, runs doCleanup and releases
 * the Scenegraph instance.
 */
package com.velteno.liboffers.gui.bubblegui.ui.opengl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewController;
import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLViewController;
import com.velteno.liboffers.gui.renderer.opengl.ShaderProgramManager;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * Runs the bubble scene: the update loop advances the {@link Scenegraph}, the GL view draws it,
 * and a grey background layer and the corner badge sit in this layout as plain views. The scene is
 * updated on the main thread and drawn on the GL thread, one at a time.
 */
public class BubbleViewControllerOpenGLImpl extends OpenGLViewController implements BubbleViewController {

    private static final String LOG_TAG = "OffersBubbleViewController";

    /**
     * Bubbles still on screen this long after a dismissal are removed.
     */
    private static final double DISMISS_TIME = 2.0;

    /**
     * Static, so it guards the Scenegraph singleton across all controller instances, including the
     * releaseInstance call.
     */
    private static final Object SCENE_LOCK = new Object();

    private OfferGuiTelemetryHandler telemetryHandler;
    /**
     * Starts as an empty reference, so update can call get() before any delegate is set.
     */
    private WeakReference<ViewControllerDelegate> delegate = new WeakReference<ViewControllerDelegate>(null);
    private View backgroundLayer;
    private TextView badge;
    private BroadcastReceiver receiver;
    private boolean backgroundLayerEnabled;
    private boolean enableGreyBackgroundAfterAutoRelease;
    /**
     * Set by a "shownextoffer" broadcast and cleared when no bubbles remain; it is one of the
     * triggers for the background layer.
     */
    private boolean releasedFromCorner;
    /**
     * Bubbles created without a "tapToRelease" key since the scene last emptied.
     */
    private int autoReleasedBubbles;
    /**
     * Goes up for every bubble created and is never reset, so each bubble gets a distinct "index".
     */
    private int bubbleIndex;
    /**
     * True from cleanup() until the scene is empty; new bubbles are refused in the meantime.
     */
    private boolean cleaningUp;
    private double cleanupTime;
    /**
     * Guards onDetachedFromWindow so that the teardown runs only once.
     */
    private boolean shutdown;
    /**
     * Orthographic projection, rebuilt only when the draw rect changes.
     */
    private final float[] projectionMatrix = new float[16];
    private final Rect projectionRect = new Rect();

    public BubbleViewControllerOpenGLImpl(Context context) {
        super(context);

        setupLayers();
    }

    public BubbleViewControllerOpenGLImpl(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupLayers();
    }

    private void setupLayers() {
        backgroundLayer = new View(getContext());
        // Half-transparent dark grey, hidden until updateBackgroundLayer shows it.
        backgroundLayer.setBackgroundColor(Color.argb(128, 64, 64, 64));
        backgroundLayer.setVisibility(View.GONE);
        // Added before the badge, so the badge draws above it.
        addView(backgroundLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The 24 dp minimum size in pixels; for example, density 2.0 gives 48 px.
        float density = getResources().getDisplayMetrics().density;
        badge = new TextView(getContext());
        badge.setBackgroundColor(Color.RED);
        badge.setTextColor(Color.WHITE);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth((int) (24 * density));
        badge.setMinHeight((int) (24 * density));
        badge.setVisibility(View.GONE);
        addView(badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A bubble leaving the corner asks for the next offers
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                releasedFromCorner = true;
            }
        };
        // Stays registered until onDetachedFromWindow unregisters it.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("shownextoffer"));
    }

    public void setTelemetryHandler(OfferGuiTelemetryHandler telemetryHandler) {
        this.telemetryHandler = telemetryHandler;
    }

    public void setViewControllerDelegate(ViewControllerDelegate delegate) {
        this.delegate = new WeakReference<ViewControllerDelegate>(delegate);
    }

    public void onBubbleViewAdded(BubbleView view) {
        onOpenGLViewAdded((OpenGLView) view);
    }

    public void addBubbleViewFromClass(Class<?> viewClass) {
        addOpenGLViewFromClass(viewClass);
    }

    public void parseProperties(HashMap<String, Object> properties) {
        if (properties.containsKey("backgroundLayerEnabled")) {
            // The value must be a non-null Boolean: another type throws ClassCastException and
            // null throws NullPointerException on unboxing.
            backgroundLayerEnabled = (Boolean) properties.get("backgroundLayerEnabled");
        }

        if (properties.containsKey("enableGreyBackgroundAfterAutoRelease")) {
            enableGreyBackgroundAfterAutoRelease = (Boolean) properties.get("enableGreyBackgroundAfterAutoRelease");
        }

        // Applies the new flags at once rather than on the next update.
        updateBackgroundLayer();
    }

    public void cleanup() {
        OffersLog.d(LOG_TAG, "cleanup");

        // update() watches this flag to finish the cleanup and tell the delegate.
        cleaningUp = true;
        cleanupTime = 0.0;

        removeBadgeNotification();
        // Broadcast for the bubbles to leave; update removes any still present after DISMISS_TIME.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("dismissoffers"));
    }

    public int numberOfBubblesActive() {
        Scenegraph scenegraph = Scenegraph.getInstance();

        // Counts queued creations too, so a bubble requested this frame already counts as active.
        return scenegraph.numberOfNodesInSceneOfType(BubbleNodeOpenGLImpl.class)
                + scenegraph.numberOfNodesToBeCreatedOfType(BubbleNodeOpenGLImpl.class);
    }

    public void updateBubbleViewForOffer(Offer offer, HashMap<String, Object> initialisationData) {
        // Refused during cleanup, so a new bubble cannot keep the scene from emptying.
        if (cleaningUp) {
            OffersLog.d(LOG_TAG, "Not releasing a bubble while the bubbles are dismissed");
            return;
        }

        // Copied, so the keys added below do not change the caller's map.
        HashMap<String, Object> data = new HashMap<String, Object>(initialisationData);
        data.put("offerData", offer);
        data.put("index", bubbleIndex++);
        data.put("parentview", this);

        // Only the presence of the key matters, not its value: "tapToRelease" set to false still
        // counts as tap-to-release.
        if (!data.containsKey("tapToRelease")) {
            autoReleasedBubbles++;
        }

        // The Scenegraph builds the node from this data, with this controller passed as
        // "parentview".
        Scenegraph.getInstance().createNode(BubbleNodeOpenGLImpl.class.getName(), true, data, getContext());
    }

    public void updateBadgeNotification(HashMap<String, Object> data) {
        OfferSession.OffersCorner corner = (OfferSession.OffersCorner) data.get("corner");
        // Bottom right is used for any corner not listed below, including a missing one.
        int gravity = Gravity.BOTTOM | Gravity.RIGHT;

        if (corner == OfferSession.OffersCorner.OFFERS_CORNER_TOP_LEFT) {
            gravity = Gravity.TOP | Gravity.LEFT;
        } else if (corner == OfferSession.OffersCorner.OFFERS_CORNER_TOP_RIGHT) {
            gravity = Gravity.TOP | Gravity.RIGHT;
        } else if (corner == OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT) {
            gravity = Gravity.BOTTOM | Gravity.LEFT;
        }

        badge.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
        // The text must be a String; any other type throws ClassCastException.
        badge.setText((String) data.get("text"));
        badge.setVisibility(View.VISIBLE);
    }

    public void removeBadgeNotification() {
        badge.setVisibility(View.GONE);
    }

    @Override
    protected void update() {
        synchronized (SCENE_LOCK) {
            // The lock is held only for the scene step; the counting and view changes below run
            // unlocked on this thread.
            Scenegraph.getInstance().update(timeSinceLastUpdate(), frameInterval().getValue());
        }

        int bubbles = numberOfBubblesActive();

        // Once the scene is empty the release triggers reset, so the background layer stays hidden
        // until bubbles are released again.
        if (bubbles == 0) {
            releasedFromCorner = false;
            autoReleasedBubbles = 0;
        }

        updateBackgroundLayer();

        if (cleaningUp) {
            // Measured from cleanup(). For example, at 60 updates a second, remaining bubbles are
            // removed after about 120 ticks.
            cleanupTime += timeSinceLastUpdate();

            // The delegate is told exactly once, because cleaningUp is cleared in the same step.
            if (bubbles == 0) {
                cleaningUp = false;

                ViewControllerDelegate viewControllerDelegate = delegate.get();
                if (viewControllerDelegate != null) {
                    viewControllerDelegate.onViewControllerCleanupComplete();
                }
            } else if (cleanupTime > DISMISS_TIME && Scenegraph.getInstance().numberOfNodesToBeRemovedFromScene() == 0) {
                // Bubbles that are not floating do not fade off. Nodes already queued for removal
                // would be queued, and shut down, twice.
                Scenegraph.getInstance().removeAllNodesOfType(BubbleNodeOpenGLImpl.class);
            }
        }
    }

    private void updateBackgroundLayer() {
        // Shown while bubbles the player released from the corner are up, and with the second
        // flag also while auto-released ones are
        boolean visible = backgroundLayerEnabled && numberOfBubblesActive() > 0
                && (releasedFromCorner || (enableGreyBackgroundAfterAutoRelease && autoReleasedBubbles > 0));

        backgroundLayer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        // Takes the scene lock so the surface change does not run while update is changing the
        // scene.
        synchronized (SCENE_LOCK) {
            super.onSurfaceChanged(glUnused, width, height);
        }
    }

    @Override
    public void onSetupView() {
        // Blending for the sprites' alpha. Depth test and culling are off, so flat sprites draw in
        // order whatever their winding.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        // The return value is unused; the call has the manager set up the sprite program while the
        // GL context is current.
        ShaderProgramManager.getInstance().spriteProgram();
    }

    @Override
    public void openGLViewDrawInRect(OpenGLView view, Rect rect) {
        // Scene positions are pixels with y growing upward from the bottom edge
        boolean projectionMatrixChanged = !rect.equals(projectionRect);

        if (projectionMatrixChanged) {
            // Maps x 0..width and y 0..height to clip space; for example, a 1080x1920 rect puts
            // scene point (540, 960) at the centre.
            Matrix.orthoM(projectionMatrix, 0, 0.0f, rect.width(), 0.0f, rect.height(), -1.0f, 1.0f);
            projectionRect.set(rect);
        }

        synchronized (SCENE_LOCK) {
            // The flag tells the scene the matrix was rebuilt. It is true on the first draw, since
            // projectionRect starts empty.
            Scenegraph.getInstance().drawWithProjectionMatrix(projectionMatrix, projectionMatrixChanged);
        }
    }

    /**
     * Leaving the window, as after cleanup or a forced deactivation, ends the update loop and the
     * scene.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detaching can happen more than once; the flag keeps the teardown to a single run.
        if (!shutdown) {
            shutdown = true;

            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
            doCleanup();

            synchronized (SCENE_LOCK) {
                // Under the lock, so a draw in progress on the GL thread finishes before the
                // singleton is released.
                Scenegraph.releaseInstance();
            }
        }
    }
}

/*
 * Checks BubbleViewControllerOpenGLImpl on its own. The controller is an anonymous subclass whose
 * update() counts calls and then delegates, so the tests measure the loop's rate by idling the
 * main looper in 20 ms steps. addBubble queues bubbles from the bubbles theme's layout data with a
 * 100.0 intro delay, so they stay put. The tests cover the update loop, cleanup, leaving the
 * window, the grey layer flags and GL resource counts. The GL counts are read by asking GLES20 for
 * the next texture and program ids.
 */
package com.velteno.liboffers.gui.bubblegui.ui.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.opengl.GLES20;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.velteno.liboffers.OffersTestServer;
import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferImageData;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(com.velteno.SdkTestRunner.class)
public class BubbleViewControllerOpenGLImplTest {
    private Application app;
    private BubbleViewControllerOpenGLImpl controller;
    private int updates;
    private int cleanups;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The theme must be active before addBubble reads "bubble.xml" from it.
        ThemeManager.getInstance().setTheme("bubbles");
        controller = new BubbleViewControllerOpenGLImpl(app) {
            @Override
            protected void update() {
                updates++;
                super.update();
            }
        };
        controller.addBubbleViewFromClass(BubbleViewOpenGLImpl.class);
        // The delegate counts how many times the controller reports a finished cleanup.
        controller.setViewControllerDelegate(() -> cleanups++);
    }

    @After
    public void tearDown() {
        Scenegraph.releaseInstance();
    }

    /** Runs the main looper in 20 ms steps: a paused Choreographer draws one frame a step. */
    private int updatesIn(long millis) {
        updates = 0;
        // 1000 ms means 50 steps. Each idleFor advances the clock and runs the timer tasks and
        // frame callbacks that fall due.
        for (long step = 0; step < millis; step += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return updates;
    }

    /** Queues a bubble from the theme's data that waits in its intro delay, so it never floats. */
    private void addBubble(long id, boolean tapToRelease) {
        OfferImageData image = new OfferImageData();
        image.setBitmapData(OffersTestServer.PNG);
        Offer offer = new Offer();
        offer.setId(id);
        offer.setTransitionType("none");
        offer.setImageBundles(Collections.singletonList(image));
        HashMap<String, Object> data = ThemeManager.getInstance().activeTheme()
                .hashMapWithContentsOfXMLFile("bubble.xml", app, "data/layout");
        // A long intro delay keeps the bubble waiting for the whole test.
        data.put("introDelayTime", 100.0);
        if (tapToRelease) {
            // Set only when true, so the theme's own value stands otherwise.
            data.put("tapToRelease", true);
        }
        controller.updateBubbleViewForOffer(offer, data);
    }

    private static HashMap<String, Object> flags(Object... keysAndValues) {
        HashMap<String, Object> properties = new HashMap<>();
        // Reads the arguments as key, value pairs. An odd count throws on the last index.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }

    @Test
    public void updateLoopRestartsWithANewFrameIntervalOrUpdateMethodAndSkipsUpdatesWhilePaused() {
        // The default loop gives about 59 updates a second, within 1. OFFERS_FRAME_INTERVAL_HIGH
        // halves that to about 30.
        assertEquals(59, updatesIn(1000), 1);
        controller.setFrameInterval(OffersFrameInterval.OFFERS_FRAME_INTERVAL_HIGH);
        assertEquals(30, updatesIn(1000), 1);

        // Linked to draw: an update every frame interval of Choreographer frames, 20 ms apart
        ShadowChoreographer.setPaused(true);
        // Frames come 20 ms apart, so 1000 ms holds 50 of them. The high interval updates on every
        // second frame (25) and the low interval on every frame (50).
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(20));
        controller.setUpdateMethod(OffersUpdateMethod.LINKED_TO_DRAW);
        assertEquals(25, updatesIn(1000), 1);
        controller.setFrameInterval(OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
        assertEquals(50, updatesIn(1000), 1);

        // While paused, the loop still runs but skips every update.
        controller.setPaused(true);
        assertEquals(0, updatesIn(1000));
    }

    @Test
    public void cleanupRemovesBubblesThatDoNotFadeAndReportsOnceTheyAreGone() {
        addBubble(1, false);
        updatesIn(100);
        assertEquals(1, controller.numberOfBubblesActive());

        // After cleanup, queuing another bubble leaves the count at 1. The report comes only when
        // the count reaches 0, which happens between 1.5 s and 2.5 s after cleanup.
        controller.cleanup();
        addBubble(2, false);
        assertEquals(1, controller.numberOfBubblesActive());
        updatesIn(1500);
        assertEquals(0, cleanups);
        assertEquals(1, controller.numberOfBubblesActive());

        updatesIn(1000);
        assertEquals(1, cleanups);
        assertEquals(0, controller.numberOfBubblesActive());
    }

    @Test
    public void leavingTheWindowEndsTheLoopAndTheScene() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(controller);
        addBubble(1, false);
        updatesIn(100);

        ((ViewGroup) controller.getParent()).removeView(controller);
        // Removing the view from its parent is enough to release the shared Scenegraph and stop
        // the updates.
        assertFalse(Scenegraph.hasSharedInstance());
        assertEquals(0, updatesIn(1000));
    }

    @Test
    public void greyLayerShowsForBubblesReleasedFromTheCornerAndWithTheSecondFlagForAutoReleasedOnes() {
        View layer = controller.getChildAt(0);
        // With only backgroundLayerEnabled set, a bubble that was merely queued leaves the layer
        // hidden.
        controller.parseProperties(flags("backgroundLayerEnabled", true));
        addBubble(1, false);
        updatesIn(100);
        assertEquals(View.GONE, layer.getVisibility());

        // Adding the second flag shows the layer at once. Turning backgroundLayerEnabled off hides
        // it again.
        controller.parseProperties(flags("enableGreyBackgroundAfterAutoRelease", true));
        assertEquals(View.VISIBLE, layer.getVisibility());
        controller.parseProperties(flags("backgroundLayerEnabled", false));
        assertEquals(View.GONE, layer.getVisibility());

        controller.parseProperties(flags("backgroundLayerEnabled", true, "enableGreyBackgroundAfterAutoRelease", false));
        // sendBroadcast is asynchronous, and the 100 ms run delivers it. With only the first flag
        // on, showing the next offer makes the layer visible.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("shownextoffer"));
        updatesIn(100);
        assertEquals(View.VISIBLE, layer.getVisibility());
    }

    /** The id the next texture would get: each texture made so far took one. */
    private static int nextTextureId() {
        // Each probe takes an id itself, which the deltas below count.
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        return ids[0];
    }

    private static int nextProgram() {
        return GLES20.glCreateProgram();
    }

    @Test
    public void rendererBuildsItsProgramAndLoadsEachTextureOnceUntilTheSurfaceChanges() {
        addBubble(1, false);
        updatesIn(100);

        int texture = nextTextureId();
        int program = nextProgram();
        // A null GL object and a 320×480 surface are enough for the controller here.
        controller.onSurfaceChanged(null, 320, 480);
        controller.doUIDraw();
        // The bubble and its reflection from the theme's images, the icon from the offer's bitmap
        assertEquals(texture + 4, nextTextureId());
        // The texture count rises by 4: three textures plus this probe. The program count rises by
        // 2: one program plus its probe.
        assertEquals(program + 2, nextProgram());

        controller.doUIDraw();
        // A second draw creates nothing new. The +5 and +3 come only from the probes.
        assertEquals(texture + 5, nextTextureId());
        assertEquals(program + 3, nextProgram());

        controller.onSurfaceChanged(null, 320, 480);
        controller.doUIDraw();
        // A new surface makes the three textures and the program again: 9 = 5 + 3 + 1 and 5 = 3 +
        // 1 + 1.
        assertEquals(texture + 9, nextTextureId());
        assertEquals(program + 5, nextProgram());
    }
}

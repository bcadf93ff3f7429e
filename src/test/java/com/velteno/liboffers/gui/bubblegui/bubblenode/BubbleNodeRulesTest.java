/*
 * Checks single bubble nodes outside any view. bubble() makes a BubbleNodeOpenGLImpl through
 * Scenegraph.createNode from hand-built data. update() steps the scene at 1/60 s a frame, so 60
 * frames is one second. Touches go straight to the node and to a PanGestureRecognizer. A receiver
 * records the "offerreleased" and "closeoffer" broadcasts the nodes send. The session, built with
 * no offers, only acts as telemetry handler.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode;

import static com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleJobsTest.nodes;
import static com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleJobsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.SdkTestRunner;
import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OffersTestServer;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferImageData;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the bubble jobs rest on, on nodes in the scene updated frame by frame.
 */
@RunWith(SdkTestRunner.class)
public class BubbleNodeRulesTest {

    /**
     * Broadcast actions in the order they arrive.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private OffersTestServer server;
    /** The telemetry handler the nodes report to. */
    private OfferSession session;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    @Before
    public void setUp() throws Exception {
        Scenegraph.releaseInstance();
        DeviceUtils.clearScreenBoundsCache();
        app = RuntimeEnvironment.getApplication();
        server = new OffersTestServer();
        session = OffersTestServer.sessionWith(app, "");
        // One receiver is registered for both actions. The single unregisterReceiver in tearDown
        // removes both registrations.
        for (String action : new String[] {"offerreleased", "closeoffer"}) {
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
        }
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        Scenegraph.releaseInstance();
    }

    private static Offer offer(long id, String transitionType, int images) {
        // Builds a weblink offer whose images are named id_i. Only image 0 gets bitmap data, so
        // the others count as not yet downloaded. images must be at least 1, or bundles.get(0)
        // throws.
        Offer offer = new Offer();
        offer.setId(id);
        offer.setType("weblink");
        offer.setTransitionType(transitionType);
        List<OfferImageData> bundles = new ArrayList<>();
        for (int i = 0; i < images; i++) {
            OfferImageData image = new OfferImageData();
            image.setImageUrl("http://images.example/" + id + "_" + i + ".png");
            image.setImageName(id + "_" + i);
            bundles.add(image);
        }
        bundles.get(0).setBitmapData(OffersTestServer.PNG);
        offer.setImageBundles(bundles);
        return offer;
    }

    private BubbleNodeOpenGLImpl bubble(Offer offer, boolean tapToRelease) throws Exception {
        HashMap<String, Object> data = new HashMap<>();
        data.put("offerData", offer);
        data.put("index", 0);
        // No intro delay, so the bubble acts from its first frame. tapToRelease true makes it the
        // corner bubble that waits for a touch.
        data.put("introDelayTime", 0.0);
        data.put("tapToRelease", tapToRelease);
        data.put("telemetryHandler", session);
        data.put("emitterClassName", "com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode");
        Scenegraph.getInstance().createNode(BubbleNodeOpenGLImpl.class.getName(), true, data, app);
        // One frame puts the new node into the list, where it is the last entry.
        update(1);
        return (BubbleNodeOpenGLImpl) nodes().get(nodes().size() - 1);
    }

    private static void update(int frames) {
        for (int i = 0; i < frames; i++) {
            // Each step advances the scene by 1/60 s.
            Scenegraph.getInstance().update(1.0 / 60.0, 1.0);
        }
    }

    @Test
    public void floatingBubbleBouncesOffTheEdgesAndOffOtherBubbles() throws Exception {
        BubbleNodeOpenGLImpl a = bubble(offer(1, "none", 1), false);
        BubbleNodeOpenGLImpl b = bubble(offer(2, "none", 1), false);
        // Edges and other bubbles count once the bubbles have floated for 1.5 s
        for (int i = 0; i < 100; i++) {
            // 100 frames (about 1.67 s) passes the 1.5 s mark. Pinning both positions every frame
            // keeps the bubbles apart and off the edges until then.
            a.setPosition(new PointF(100, 100));
            b.setPosition(new PointF(220, 370));
            update(1);
        }

        float right = DeviceUtils.screenbounds(app).right;
        // Placed 5 px past the right edge, counting the radius, and moving right. A single frame
        // must turn it left.
        a.setPosition(new PointF(right - a.radius() + 5, 200));
        a.setDirection(new PointF(1, 0));
        update(1);
        assertTrue(a.direction().x < 0);

        a.setPosition(new PointF(100, 200));
        a.setDirection(new PointF(0, 1));
        // The bubbles are 40 apart side by side, both heading +y. The collision must push them
        // apart along x, a left and b right, each by more than 0.5.
        b.setPosition(new PointF(140, 200));
        b.setDirection(new PointF(0, 1));
        update(1);
        assertTrue(a.direction().x < -0.5f);
        assertTrue(b.direction().x > 0.5f);
    }

    @Test
    public void cornerBubbleThrownAnyWayButRightIsReleasedToFloat() throws Exception {
        BubbleNodeOpenGLImpl bubble = bubble(offer(1, "none", 1), true);
        // 200 frames (about 3.3 s) lets the corner bubble settle before the touch.
        update(200);
        View view = new View(app);
        PanGestureRecognizer pan = new PanGestureRecognizer(bubble);
        PointF start = new PointF(bubble.position().x, bubble.position().y);

        // The finger goes from (100,100) to (60,80): 40 left and 20 up on screen, since view y
        // points down. Hence the checks below expect x below zero and y above zero in scene terms.
        bubble.touchesBegan(event(MotionEvent.ACTION_DOWN, 100, 100), view);
        pan.touchesBegan(event(MotionEvent.ACTION_DOWN, 100, 100), view);
        pan.touchesMoved(event(MotionEvent.ACTION_MOVE, 60, 80), view);
        bubble.touchesEnded(event(MotionEvent.ACTION_UP, 60, 80), view);
        update(2);
        // run(10) delivers the broadcasts that LocalBroadcastManager posted to the main looper.
        run(10);

        assertTrue(bubble.position().x < start.x - 40);
        assertTrue(bubble.direction().x < 0 && bubble.direction().y > 0);
        // Only "offerreleased" arrives. A throw that is not to the right releases the bubble and
        // sends no "closeoffer".
        assertEquals(List.of("offerreleased"), broadcasts);
    }

    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void offerWithSeveralImagesTurnsToTheNextIconEveryTwoSecondsByEachTransition() throws Exception {
        // Each transition type gets its own offer with two downloaded images and a fresh scene.
        for (String transition : new String[] {"none", "fade", "fade-overlay", "flip", "scale"}) {
            Offer offer = offer(1, transition, 2);
            offer.getImageBundles().get(1).setBitmapData(OffersTestServer.PNG);
            BubbleNodeOpenGLImpl bubble = bubble(offer, false);
            // 110 frames (about 1.8 s) is still before the icon change. 200 frames (about 3.3 s)
            // is after it, whatever the transition.
            update(110);
            assertEquals(transition, 0, bubble.getIconIndex());
            update(90);
            assertEquals(transition, 1, bubble.getIconIndex());
            // Once the change is over, the icon is back at its original scale.
            assertEquals(transition, bubble.getOriginalIconScale(), bubble.getIconScale());
            // Released in every pass, so the next transition starts from an empty scene.
            Scenegraph.releaseInstance();
        }
    }

    @Test
    public void imageArrivingLaterJoinsTheIcons() throws Exception {
        Offer offer = offer(1, "none", 2);
        BubbleNodeOpenGLImpl bubble = bubble(offer, false);
        // After 150 frames (2.5 s) the icon index is still 0, because image 1 has no bitmap yet.
        update(150);
        assertEquals(0, bubble.getIconIndex());

        // Delivers the missing bitmap by URL. run(10) passes on whatever that posts, and 130 more
        // frames (about 2.2 s) give time for the change.
        offer.imageDownloadedForUrl(app, OffersTestServer.PNG, offer.getImageBundles().get(1).getImageUrl());
        run(10);
        update(130);
        assertEquals(1, bubble.getIconIndex());
    }

    @Test
    public void imageArrivingAfterTheBubbleWasActivatedIsNotDrawn() throws Exception {
        Offer offer = offer(1, "none", 2);
        BubbleNodeOpenGLImpl bubble = bubble(offer, false);
        // The node finds out it is the target by its hash code in the extra. sendBroadcastSync
        // activates it before the next frame.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("activateoffer").putExtra("ownerhashcode", bubble.hashCode()));
        update(1);

        offer.imageDownloadedForUrl(app, OffersTestServer.PNG, offer.getImageBundles().get(1).getImageUrl());
        run(10);
        // One direct update after the late image. The sprite must stay null.
        bubble.update(1.0 / 60.0, 1.0);
        assertNull(bubble.getIconSprite());
    }
}

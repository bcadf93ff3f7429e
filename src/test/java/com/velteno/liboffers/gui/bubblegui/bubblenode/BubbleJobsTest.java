/*
 * Runs the bubble jobs as a game would. startGame builds a session from a two-offer feed with
 * telemetry and conversion tracking, shows it from the bottom-right corner, and keeps the
 * controller view for touches. The tests advance the looper's clock with run, find bubbles by
 * reading Scenegraph's private node list, and flip scene positions (y up) into view points (y
 * down) before dispatching. run and nodes are package-visible statics that BubbleNodeRulesTest
 * reuses. tearDown deactivates the session, so every test must call startGame first.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode;

import static com.velteno.liboffers.OffersTestServer.json;
import static com.velteno.liboffers.OffersTestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velteno.SdkTestRunner;
import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OffersTestServer;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.DeviceUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The bubble jobs as a game runs them: an OfferSession on the test server shows its offers over an
 * activity, the view's update loop runs on the main looper, and touches go to the view as
 * MotionEvents.
 */
@RunWith(SdkTestRunner.class)
public class BubbleJobsTest {
    /**
     * The path prefix where the tests expect store events to arrive.
     */
    private static final String TRACKER = "/tracker/conversionTracker/api-2_0/";

    private OffersTestServer server;
    private Application app;
    private Activity activity;
    private View viewController;
    private OfferSession session;

    @Before
    public void setUp() throws Exception {
        // The scene is released here as well, in case an earlier test class left the shared
        // instance behind.
        Scenegraph.releaseInstance();
        // Screen bounds are cached statically. Clearing the cache makes touch() read this
        // activity's bounds.
        DeviceUtils.clearScreenBoundsCache();
        server = new OffersTestServer();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears the log so log counts only see this test's lines.
        ShadowLog.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Lets go of the broadcast receivers, which outlive the test in LocalBroadcastManager
        session.deactivateUI(true);
        server.close();
        Scenegraph.releaseInstance();
    }

    /** Two Google Play offers with telemetry and conversion tracking, shown from the bottom right corner. */
    private void startGame(int autoReleased) throws Exception {
        // autoReleased sets how many offers float on their own. With 1, offer 1 floats. With 0,
        // the first bubble is the one waiting in the corner.
        session = OffersTestServer.sessionWith(app, "\"telemetryStreams\":\"veo\",\"googleAccount\":\"UA-1\","
                + "\"conversionServerUrl\":\"http://tracker.test/tracker/\",\"numberOfOffers\":3,\"numberOfOffersAutoReleased\":"
                + autoReleased + ",\"numberOfOffersCornerTap\":1,\"enforceOrder\":false,\"bubbleSizeAdjust\":1.0,"
                + "\"cornerPositionAdjust\":1.0", OffersTestServer.offer(1, "\"transitionType\":\"none\"", "a.png"),
                OffersTestServer.offer(2, "\"transitionType\":\"none\"", "b.png"));
        session.activateUIOverActivity(activity, "bubbles", OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The controller view is taken as the content frame's last child, and all touches go to
        // it.
        viewController = content.getChildAt(content.getChildCount() - 1);
    }

    static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @SuppressWarnings("unchecked")
    static List<SceneNode> nodes() throws Exception {
        // Reads Scenegraph's private "nodes" list through reflection. The copy lets callers
        // iterate while the scene changes.
        Field field = Scenegraph.class.getDeclaredField("nodes");
        field.setAccessible(true);
        return new ArrayList<>((List<SceneNode>) field.get(Scenegraph.getInstance()));
    }

    private BubbleNodeOpenGLImpl firstBubble() throws Exception {
        for (SceneNode node : nodes()) {
            if (node instanceof BubbleNodeOpenGLImpl) {
                return (BubbleNodeOpenGLImpl) node;
            }
        }
        // Reaching the end without a bubble fails the test here, rather than with a null later.
        throw new AssertionError("no bubble");
    }

    /** A view point (y down) on the node's centre, moved by dx, dy. */
    private void touch(int action, SceneNode node, float dx, float dy, long downTime) {
        // Scene y grows upward from the bottom while view y grows downward, so y is flipped
        // against the screen height. On an 800-high screen, a node at y 100 is touched at view y
        // 700, and a positive dy moves the touch down. Every event of one gesture shares downTime.
        RectF screen = DeviceUtils.screenbounds(activity);
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                node.position().x + dx, screen.height() - node.position().y + dy, 0);
        viewController.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void tapOnAFloatingBubblePopsItPostsTheStoreEventAndOpensItsOfferInTheStore() throws Exception {
        // Store events are answered with "OK", so the tracker call gets a success answer.
        server.answer(TRACKER + "storeEvent", json("OK", ""));
        startGame(1);
        // Four seconds lets the auto-released offer 1 float into view.
        run(4000);
        BubbleNodeOpenGLImpl bubble = firstBubble();

        long downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, bubble, 0, 0, downTime);
        touch(MotionEvent.ACTION_UP, bubble, 0, 0, downTime);
        run(100);
        // 100 ms after the tap the icon sprite is already null: the pop has begun.
        assertNull(bubble.getIconSprite());
        run(500);
        // The store launch is awaited rather than assumed to have happened within the 500 ms.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("market://details?id=com.example.o1", shadowOf(app).getNextStartedActivity().getDataString());
        List<String> storeEvents = server.requestsStartingWith(TRACKER + "storeEvent");
        assertEquals(1, storeEvents.size());
        // The store event's query carries the bundle id, image name and split group that offer(1,
        // ..., "a.png") produced, in that order.
        assertTrue(storeEvents.get(0).contains("&targetBundleId=com.example.o1&imageName=a.png&splitGroup=A"));
        run(100);
        // The last 100 ms lets the popped bubble leave the scene.
        assertFalse(nodes().contains(bubble));
    }

    @Test
    public void cornerBubbleFollowsTheFingerAndThrownOffTheRightEdgeClosesItsOffer() throws Exception {
        startGame(0);
        // 2.5 s lets the first bubble reach the corner before it is touched.
        run(2500);
        BubbleNodeOpenGLImpl bubble = firstBubble();
        PointF start = new PointF(bubble.position().x, bubble.position().y);

        long downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, bubble, 0, 0, downTime);
        // In view terms, dx -20 and dy +15 move the bubble 20 left and 15 down on screen, which is
        // -15 in scene y. The bubble follows the finger exactly.
        touch(MotionEvent.ACTION_MOVE, bubble, -20, 15, downTime);
        assertEquals(start.x - 20, bubble.position().x, 0.01f);
        assertEquals(start.y - 15, bubble.position().y, 0.01f);

        // A move 40 to the right of the start just before lifting gives a rightward throw, which
        // closes offer 1.
        touch(MotionEvent.ACTION_MOVE, bubble, 40, 0, downTime);
        touch(MotionEvent.ACTION_UP, bubble, 0, 0, downTime);
        run(500);
        assertFalse(nodes().contains(bubble));
        // The next offer goes to the corner
        run(1000);
        assertEquals(1, (int) Scenegraph.getInstance().numberOfNodesInSceneOfType(BubbleNodeOpenGLImpl.class));
        // The session is paused before the analytics log lines for closing Offer 1 are counted.
        session.onPause();
        assertEquals(2, ShadowLog.getLogsForTag("GoogleAnalytics").stream()
                .filter(log -> log.msg.contains("&cd=/offer/close/Offer 1/a.png/")).count());
    }
}

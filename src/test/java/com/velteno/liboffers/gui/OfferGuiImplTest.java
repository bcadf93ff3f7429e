/*
 * Drives OfferSession and OfferGuiImpl end to end under Robolectric. A session gets its feed from
 * OffersTestServer and shows the bubble UI over a built activity. The tests then advance the main
 * looper's clock, dispatch touches, and read the controller view and the shared Scenegraph. The
 * controller is always taken as the last child of the activity's content view. Every test must
 * assign server, because tearDown closes it unconditionally.
 */
package com.velteno.liboffers.gui;

import static com.velteno.liboffers.OffersTestServer.feed;
import static com.velteno.liboffers.OffersTestServer.json;
import static com.velteno.liboffers.OffersTestServer.offer;
import static com.velteno.liboffers.OffersTestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSession.OffersCorner;
import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;
import com.velteno.liboffers.OffersTestServer;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewControllerOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(com.velteno.SdkTestRunner.class)
public class OfferGuiImplTest {
    private OffersTestServer server;

    @After
    public void tearDown() throws Exception {
        server.close();
        // Scenegraph is a shared instance. Releasing it keeps this test's nodes out of the next
        // test.
        Scenegraph.releaseInstance();
    }

    private static void runFor(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due, so timed
        // animations progress without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime. A fresh event is made for each
        // call.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void gameActivatesBubblesOverItsActivityTapsTheCornerBubbleAndDeactivatesThem() throws Exception {
        server = new OffersTestServer();
        // Every image path gets the same bytes, with no delay.
        server.answer("/images/", new OffersTestServer.Answer(200, "", OffersTestServer.PNG));
        // The config asks for two offers: one auto-released and one waiting for a corner tap. A
        // Cache-Control header travels with the feed.
        server.answer("/offers/offersfeed/", json(feed("\"numberOfOffers\":2,\"numberOfOffersAutoReleased\":1,"
                + "\"numberOfOffersCornerTap\":1,\"enforceOrder\":false,\"bubbleSizeAdjust\":1.0,\"cornerPositionAdjust\":1.0,"
                + "\"greyBackground\":true,\"enableGreyBackgroundAfterAutoRelease\":true",
                offer(1, "\"transitionType\":\"none\"", "a.png"), offer(2, "\"transitionType\":\"none\"", "b.png")),
                "Cache-Control: max-age=600\r\n"));
        // The constructor starts the feed download itself. waitFor idles the looper until the
        // parsed data is available.
        OfferSession session = new OfferSession(RuntimeEnvironment.getApplication(), OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY);
        waitFor(session::offerDataAvailable);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        session.activateUIOverActivity(activity, "bubbles", OffersCorner.OFFERS_CORNER_TOP_LEFT);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The controller is the view added last, and it must fill the content frame in both
        // directions.
        BubbleViewControllerOpenGLImpl controller = (BubbleViewControllerOpenGLImpl) content.getChildAt(content.getChildCount() - 1);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, controller.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, controller.getLayoutParams().height);

        // Changes on the live UI reach its loop
        session.setUpdateMethod(OffersUpdateMethod.LINKED_TO_DRAW);
        assertEquals(OffersUpdateMethod.LINKED_TO_DRAW, controller.updateMethod());
        session.setUpdateMethod(OffersUpdateMethod.TIMER);
        session.setFrameInterval(OffersFrameInterval.OFFERS_FRAME_INTERVAL_HIGH);
        assertEquals(OffersFrameInterval.OFFERS_FRAME_INTERVAL_HIGH, controller.frameInterval());

        // Offer 1 auto-released after 0.5 s, offer 2 to the corner 5 s later
        runFor(8000);
        assertEquals(2, controller.numberOfBubblesActive());
        assertTrue(session.hasOfferBeenDisplayed("1"));
        assertEquals(View.VISIBLE, controller.getChildAt(0).getVisibility());
        // Child 1 is the badge. It shows "1", and its gravity follows the OFFERS_CORNER_TOP_LEFT
        // passed to activateUIOverActivity.
        TextView badge = (TextView) controller.getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        assertEquals(Gravity.TOP | Gravity.LEFT, ((FrameLayout.LayoutParams) badge.getLayoutParams()).gravity);
        // The corner bubble waits with its highlight
        assertEquals(1, (int) Scenegraph.getInstance().numberOfNodesInSceneOfType(EmitterNode.class));

        // A tap on the corner bubble, whose centre is 0.65 of its radius (64) from each edge
        touch(controller, MotionEvent.ACTION_DOWN, 41.6f, 41.6f);
        touch(controller, MotionEvent.ACTION_UP, 41.6f, 41.6f);
        runFor(500);
        // Half a second after the tap, the badge is hidden and offer 2 counts as displayed. The
        // highlight emitter needs another 1.5 s to leave the scene.
        assertEquals(View.GONE, badge.getVisibility());
        assertTrue(session.hasOfferBeenDisplayed("2"));
        runFor(1500);
        assertEquals(0, (int) Scenegraph.getInstance().numberOfNodesInSceneOfType(EmitterNode.class));

        // With false, deactivation does not end at once. The UI still reports active until the
        // looper has run on for a while. After that the controller is detached from the window and
        // the session is inactive.
        session.deactivateUI(false);
        assertTrue(session.isUIActive());
        runFor(5000);
        assertNull(controller.getParent());
        assertFalse(session.isUIActive());
    }

    @Test
    public void offersWaitingForTheirImagesAreNotCheckedAgainUntilTheImagesArriveThenReleased() throws Exception {
        server = new OffersTestServer();
        // Each image answer is held 1.5 s, so the config arrives well before any image.
        server.imageDelayMillis = 1500;
        server.answer("/images/", new OffersTestServer.Answer(200, "", OffersTestServer.PNG));
        // The config asks for three offers, two auto-released, but the feed holds only two. No
        // caching header is sent.
        server.answer("/offers/offersfeed/", json(feed("\"numberOfOffers\":3,\"numberOfOffersAutoReleased\":2,"
                + "\"numberOfOffersCornerTap\":1,\"enforceOrder\":false,\"bubbleSizeAdjust\":1.0,\"cornerPositionAdjust\":1.0",
                offer(1, "", "a.png"), offer(2, "", "b.png")), ""));
        // Unlike the first test, this one activates the UI before any data exists.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OfferSession session = new OfferSession(RuntimeEnvironment.getApplication(), OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY);
        session.activateUIOverActivity(activity, "bubbles", OffersCorner.OFFERS_CORNER_TOP_LEFT);
        ViewGroup content = activity.findViewById(android.R.id.content);
        BubbleViewControllerOpenGLImpl controller = (BubbleViewControllerOpenGLImpl) content.getChildAt(content.getChildCount() - 1);
        // Clears the log so only the checks made after activation are counted.
        ShadowLog.clear();

        // The config's arrival checks once and the looper goes idle, the images still on their way
        waitFor(() -> session.getOfferConfig() != null);
        // The count of "determineIfAnyOffersShouldBeDisplayed" lines under the OffersGUI tag is
        // how the test sees how often the check ran. More than one would mean the idle looper
        // checked again.
        assertEquals(1, ShadowLog.getLogsForTag("OffersGUI").stream()
                .filter(log -> log.msg.equals("determineIfAnyOffersShouldBeDisplayed")).count());
        assertEquals(0, controller.numberOfBubblesActive());

        // Once both delayed images arrive, the two auto-released bubbles appear. waitFor's ten
        // seconds leaves room for the 1.5 s delays.
        waitFor(() -> controller.numberOfBubblesActive() == 2);
    }

    @Test
    public void drawingStartedAgainLeavesOneReceiverWhichDeactivationShutsDown() throws Exception {
        server = new OffersTestServer();
        // The session gets an empty config and no offers. It is needed only as the config source
        // and the two delegates.
        OfferSession session = OffersTestServer.sessionWith(RuntimeEnvironment.getApplication(), "");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OfferGuiImpl gui = new OfferGuiImpl(RuntimeEnvironment.getApplication());
        // The session fills both of the last two parameters.
        gui.initialise(session.getOfferConfig(), "bubbles", session, session);
        gui.startDrawingOverActivity(activity, OffersCorner.OFFERS_CORNER_TOP_LEFT, OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
        // The second start is over the same activity. By the test's name, it must still leave a
        // single receiver.
        gui.startDrawingOverActivity(activity, OffersCorner.OFFERS_CORNER_TOP_LEFT, OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
        // Deactivates with an empty listener and true, then checks that the UI reports inactive
        // straight away.
        gui.deactivateUiWithListener(() -> { }, true);
        assertFalse(gui.isUIActive());

        // The broadcast is delivered synchronously, so any receiver still registered from either
        // start runs now, against a UI that deactivation has shut down. No assertion follows, so
        // the test fails only if that throws.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("shownextoffer"));
    }
}

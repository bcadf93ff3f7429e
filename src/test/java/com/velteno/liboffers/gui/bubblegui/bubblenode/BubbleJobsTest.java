package com.velteno.liboffers.gui.bubblegui.bubblenode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velteno.SdkTestRunner;
import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.OfferGuiImpl;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.model.OfferImageData;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The bubble jobs on a live offers UI: OfferGuiImpl releases offers of a session into the view,
 * whose update loop runs on the main looper, and touches go to the view as MotionEvents.
 */
@RunWith(SdkTestRunner.class)
public class BubbleJobsTest {

    /** What the session and the telemetry handler were told, as "call:offerId". */
    private final List<String> calls = new ArrayList<>();
    private final List<Offer> offers = new ArrayList<>();
    private Activity activity;
    private View viewController;
    private OfferGuiImpl gui;
    /** OfferGuiImpl and the nodes hold the session weakly. */
    private final Session session = new Session();

    @Before
    public void setUp() {
        Scenegraph.releaseInstance();
        DeviceUtils.clearScreenBoundsCache();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (long id = 1; id <= 3; id++) {
            offers.add(offer(id, "none", 1));
        }
    }

    @After
    public void tearDown() {
        // Lets go of the broadcast receivers, which outlive the test in LocalBroadcastManager
        gui.deactivateUiWithListener(null, true);
        Scenegraph.releaseInstance();
    }

    static Offer offer(long id, String transitionType, int images) {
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
        bundles.get(0).setBitmapData(png());
        offer.setImageBundles(bundles);
        return offer;
    }

    static byte[] png() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    private void startGui(int autoReleased) {
        OfferConfig config = new OfferConfig();
        config.setNumberOfOffers(3);
        config.setNumberOfOffersAutoReleased(autoReleased);
        config.setNumberOfOffersCornerTap(1);
        config.setEnforceOrder(false);
        config.setBubbleSizeAdjust(1.0);
        config.setCornerPositionAdjust(1.0);
        gui = new OfferGuiImpl(activity.getApplication());
        gui.initialise(config, "bubbles", session, new Telemetry(calls));
        gui.startDrawingOverActivity(activity, OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT,
                OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
        ViewGroup content = activity.findViewById(android.R.id.content);
        viewController = content.getChildAt(content.getChildCount() - 1);
    }

    static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @SuppressWarnings("unchecked")
    static List<SceneNode> nodes() throws Exception {
        Field field = Scenegraph.class.getDeclaredField("nodes");
        field.setAccessible(true);
        return new ArrayList<>((List<SceneNode>) field.get(Scenegraph.getInstance()));
    }

    private BubbleNodeOpenGLImpl bubble(int index) throws Exception {
        List<BubbleNodeOpenGLImpl> bubbles = new ArrayList<>();
        for (SceneNode node : nodes()) {
            if (node instanceof BubbleNodeOpenGLImpl) {
                bubbles.add((BubbleNodeOpenGLImpl) node);
            }
        }
        return bubbles.get(index);
    }

    private int count(Class<?> type) {
        return Scenegraph.getInstance().numberOfNodesInSceneOfType(type);
    }

    /** A view point (y down) on the node's centre, moved by dx, dy. */
    private void touch(int action, SceneNode node, float dx, float dy, long downTime) {
        RectF screen = DeviceUtils.screenbounds(activity);
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                node.position().x + dx, screen.height() - node.position().y + dy, 0);
        viewController.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap(SceneNode node) {
        long downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, node, 0, 0, downTime);
        touch(MotionEvent.ACTION_UP, node, 0, 0, downTime);
    }

    private boolean onScreen(SceneNode node) {
        RectF screen = DeviceUtils.screenbounds(activity);
        return screen.contains(node.position().x, node.position().y);
    }

    @Test
    public void autoReleasedBubbleEntersAfterItsDelayAndCornerBubbleIsReleasedByTap() throws Exception {
        startGui(1);
        run(300);
        BubbleNodeOpenGLImpl auto = bubble(0);
        PointF start = new PointF(auto.position().x, auto.position().y);
        assertFalse(onScreen(auto));
        assertEquals(Arrays.asList(), calls);

        run(1500);
        assertEquals(Arrays.asList("telemetryReleased:1", "sessionReleased:1"), calls);
        assertTrue(auto.position().x < start.x && auto.position().y > start.y);
        run(2000);
        assertTrue(onScreen(auto));

        // The corner-tap bubble follows 5 s after the first, settles in its corner with the
        // highlight, and the badge shows
        run(5000);
        BubbleNodeOpenGLImpl corner = bubble(1);
        RectF screen = DeviceUtils.screenbounds(activity);
        assertEquals(screen.right - corner.getIconScale().x, corner.position().x, 0.5f);
        SceneNode highlight = nodes().get(2);
        assertTrue(highlight instanceof EmitterNode);
        assertEquals(View.VISIBLE, badge().getVisibility());

        tap(corner);
        run(200);
        assertEquals("telemetryReleased:2", calls.get(2));
        assertTrue(corner.speed() > corner.targetSpeed());
        run(1500);
        assertFalse(nodes().contains(highlight));
        // The next offer is released into the corner
        assertEquals(3, count(BubbleNodeOpenGLImpl.class));

        // Dismissing fades the floating bubbles out and removes them
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("dismissoffers"));
        run(300);
        assertTrue(auto.alphaMultiplier() < 1.0f);
        run(500);
        assertFalse(nodes().contains(auto) || nodes().contains(corner));
    }

    @Test
    public void tapOnFloatingBubblePopsItAndActivatesItsOfferHalfASecondLater() throws Exception {
        startGui(1);
        run(4000);
        BubbleNodeOpenGLImpl bubble = bubble(0);
        calls.clear();

        tap(bubble);
        run(100);
        assertNull(bubble.getIconSprite());
        assertEquals(Arrays.asList(), calls);
        run(500);
        assertEquals(Arrays.asList("telemetryActivated:1", "sessionActivated:1"), calls);
        run(100);
        assertFalse(nodes().contains(bubble));
    }

    @Test
    public void dragMovesBubbleWithTheFingerAndThrowOffTheRightEdgeClosesItsOffer() throws Exception {
        startGui(0);
        run(2500);
        BubbleNodeOpenGLImpl bubble = bubble(0);
        PointF start = new PointF(bubble.position().x, bubble.position().y);

        long downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, bubble, 0, 0, downTime);
        touch(MotionEvent.ACTION_MOVE, bubble, -20, 15, downTime);
        assertEquals(start.x - 20, bubble.position().x, 0.01f);
        assertEquals(start.y - 15, bubble.position().y, 0.01f);

        touch(MotionEvent.ACTION_MOVE, bubble, 40, 0, downTime);
        touch(MotionEvent.ACTION_UP, bubble, 0, 0, downTime);
        run(500);
        assertEquals(Arrays.asList("telemetryClosed:1"), calls);
        assertFalse(nodes().contains(bubble));
        // OfferGuiImpl puts the next offer in the corner
        run(1000);
        assertEquals(1, count(BubbleNodeOpenGLImpl.class));
    }

    private View badge() {
        ViewGroup group = (ViewGroup) viewController;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof android.widget.TextView) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError("no badge");
    }

    private class Session implements OfferGuiSession {
        public boolean offerDataAvailable() { return true; }
        public int remainingNewOffersToDisplay() { return 3; }
        public boolean hasOfferBeenDisplayed(String offerId) { return false; }
        public Offer nextOfferDataFromListUsingFilter(ArrayList<String> filter) {
            for (Offer offer : offers) {
                if (!filter.contains(offer.getId().toString())) {
                    return offer;
                }
            }
            return null;
        }
        public boolean areOffersWithCountReadyInOrder(Integer count, ArrayList<String> filter) { return true; }
        public OfferConfig getOfferConfig() { return null; }
        public void activateOfferWithData(Offer offer, HashMap<String, Object> data) { calls.add("sessionActivated:" + offer.getId()); }
        public void offerWasReleasedWithData(Offer offer, HashMap<String, Object> data) { calls.add("sessionReleased:" + offer.getId()); }
    }

    static class Telemetry implements OfferGuiTelemetryHandler {
        private final List<String> calls;
        Telemetry(List<String> calls) { this.calls = calls; }
        public void offerWasReleasedWithData(Offer offer, Map<String, Object> data) { calls.add("telemetryReleased:" + offer.getId()); }
        public void offerWasClosedWithData(Offer offer, Map<String, Object> data) { calls.add("telemetryClosed:" + offer.getId()); }
        public void offerWasActivatedWithData(Offer offer, Map<String, Object> data) { calls.add("telemetryActivated:" + offer.getId()); }
    }
}

/*
 * Feeds the same synthetic touch sequence to a tap recognizer and a pan recognizer side by side,
 * and checks which gestures they report through one shared callback. gesture() turns a list of
 * points into down, move and up events and passes each event to both recognizers. The callback
 * appends each report to the gestures list, which the assertions compare.
 */
package com.velteno.liboffers.gui.interaction.gestures;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.velteno.SdkTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(SdkTestRunner.class)
public class GestureRecognizerTest {

    private final View view = new View(RuntimeEnvironment.getApplication());
    /**
     * The platform's touch slop in pixels for this view's context. The test moves by half of it so
     * the finger stays inside that threshold.
     */
    private final float slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    /** Taps as "tap", pans as their delta. */
    private final List<String> gestures = new ArrayList<>();
    /**
     * Both recognizers report to this one target, so the list keeps the order in which they fire.
     * A pan's entry is its delta's string form.
     */
    private final GestureEvents target = recognizer -> gestures.add(recognizer instanceof PanGestureRecognizer
            ? ((PanGestureRecognizer) recognizer).getDelta().toString() : "tap");

    private void gesture(float[][] points) {
        // New recognizers are made on every call, so no recognizer state carries over from one
        // gesture to the next.
        GestureRecognizer[] recognizers = {new TapGestureRecognizer(target), new PanGestureRecognizer(target)};
        for (int i = 0; i < points.length; i++) {
            // The first point is the down, the last is the up, and any points between are moves.
            // Three points give one move; two points give none.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(0, 0, action, points[i][0], points[i][1], 0);
            for (GestureRecognizer recognizer : recognizers) {
                if (action == MotionEvent.ACTION_DOWN) {
                    recognizer.touchesBegan(event, view);
                } else if (action == MotionEvent.ACTION_MOVE) {
                    recognizer.touchesMoved(event, view);
                } else {
                    recognizer.touchesEnded(event, view);
                }
            }
        }
    }

    @Test
    public void touchWithinTheSlopIsATapAndNoPan() {
        gesture(new float[][] {{100, 100}, {100 + slop / 2, 100}, {100 + slop / 2, 100}});
        assertEquals(List.of("tap"), gestures);
    }
}

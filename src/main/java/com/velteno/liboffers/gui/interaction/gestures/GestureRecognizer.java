package com.velteno.liboffers.gui.interaction.gestures;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.velteno.liboffers.gui.interaction.TouchEvents;

import java.lang.ref.WeakReference;

/**
 * Watches the touches of one gesture and tells its target when it recognises its gesture. The
 * view that owns the recogniser hands it every touch it hands the touched node.
 */
public abstract class GestureRecognizer implements TouchEvents {

    private final WeakReference<GestureEvents> target;
    private PointF startLocation;
    private boolean movedBeyondSlop;

    protected GestureRecognizer(GestureEvents target) {
        this.target = new WeakReference<GestureEvents>(target);
    }

    @Override
    public void touchesBegan(MotionEvent event, View view) {
        startLocation = new PointF(event.getX(), event.getY());
        movedBeyondSlop = false;
    }

    @Override
    public void touchesMoved(MotionEvent event, View view) {
        updateMovedBeyondSlop(event, view);
    }

    @Override
    public void touchesCancelled(MotionEvent event, View view) {
        startLocation = null;
    }

    @Override
    public void touchesEnded(MotionEvent event, View view) {
        updateMovedBeyondSlop(event, view);
    }

    /**
     * True once the finger has gone further than the touch slop from where it went down.
     */
    protected boolean hasMovedBeyondSlop() {
        return movedBeyondSlop;
    }

    protected boolean isTracking() {
        return startLocation != null;
    }

    protected void recognized() {
        GestureEvents gestureEvents = target.get();

        if (gestureEvents != null) {
            gestureEvents.gestureRecognized(this);
        }
    }

    private void updateMovedBeyondSlop(MotionEvent event, View view) {
        if (startLocation != null && !movedBeyondSlop) {
            float slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
            float dx = event.getX() - startLocation.x;
            float dy = event.getY() - startLocation.y;

            movedBeyondSlop = (dx * dx + dy * dy) > (slop * slop);
        }
    }
}

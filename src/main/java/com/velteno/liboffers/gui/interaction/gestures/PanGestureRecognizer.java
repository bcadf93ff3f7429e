package com.velteno.liboffers.gui.interaction.gestures;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Recognises a pan: once the finger has moved beyond the touch slop, every further move is
 * reported with the delta since the previous touch point.
 */
public class PanGestureRecognizer extends GestureRecognizer {

    private PointF previousLocation;
    private PointF delta = new PointF(0.0f, 0.0f);

    public PanGestureRecognizer(GestureEvents target) {
        super(target);
    }

    @Override
    public void touchesBegan(MotionEvent event, View view) {
        super.touchesBegan(event, view);
        previousLocation = new PointF(event.getX(), event.getY());
    }

    @Override
    public void touchesMoved(MotionEvent event, View view) {
        super.touchesMoved(event, view);

        if (isTracking() && hasMovedBeyondSlop()) {
            // The previous point minus the current one, in view coordinates (y down). The scene's
            // y grows upward, so a node adds this y as it is and inverts x to follow the finger.
            delta = new PointF(previousLocation.x - event.getX(), previousLocation.y - event.getY());
            previousLocation = new PointF(event.getX(), event.getY());
            recognized();
        }
    }

    /**
     * A new point each call: the receivers change the one they get.
     */
    public PointF getDelta() {
        return new PointF(delta.x, delta.y);
    }
}

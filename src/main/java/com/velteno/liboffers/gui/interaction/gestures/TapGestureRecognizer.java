package com.velteno.liboffers.gui.interaction.gestures;

import android.view.MotionEvent;
import android.view.View;

/**
 * Recognises a tap: the finger goes up without having moved beyond the touch slop.
 */
public class TapGestureRecognizer extends GestureRecognizer {

    public TapGestureRecognizer(GestureEvents target) {
        super(target);
    }

    @Override
    public void touchesEnded(MotionEvent event, View view) {
        super.touchesEnded(event, view);

        if (isTracking() && !hasMovedBeyondSlop()) {
            recognized();
        }
    }
}

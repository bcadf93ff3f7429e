package com.velteno.liboffers.gui.interaction.gestures;

/**
 * Receives the gestures a {@link GestureRecognizer} recognises.
 */
public interface GestureEvents {

    void gestureRecognized(GestureRecognizer gestureRecognizer);
}

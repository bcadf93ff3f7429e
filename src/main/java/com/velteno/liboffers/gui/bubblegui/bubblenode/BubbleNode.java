/*
 * Contract shared by the bubble scene nodes, their behaviours and the broadcast receiver.
 * Behaviours read and set the icon's scale and offset, and the receiver routes each bubble
 * broadcast to one of the five handler methods with its intent.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode;

import android.content.Intent;
import android.graphics.PointF;

/**
 * A scene node showing one offer as a bubble with its icon. The node's own broadcasts reach it
 * through a {@link BubbleNodeBroadcastReceiver}; each carries the hash code of the node it is
 * meant for as "ownerhashcode".
 */
public interface BubbleNode {

    void setIconScale(PointF scale);

    PointF getIconScale();

    /**
     * The icon's scale as a share of the bubble's radius.
     */
    float iconScaleFactor();

    void setIconOffset(PointF offset);

    /**
     * The speed the bubble floats at when nothing pushes it.
     */
    float targetSpeed();

    /**
     * Each handler gets the raw broadcast intent, including its "ownerhashcode" extra.
     */
    void activateOffer(Intent intent);

    void closeOffer(Intent intent);

    void removeNode(Intent intent);

    void offerReleased(Intent intent);

    void offerImagesUpdated(Intent intent);
}

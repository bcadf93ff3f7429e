/*
 * Listens on the app's LocalBroadcastManager for the five bubble actions and turns each one into a
 * call on its BubbleNode, which it holds only weakly. Registration happens in the constructor, so
 * a receiver is live as soon as it is built, until shutdown() unregisters it. Matching is by
 * action alone, and the intent is passed on to the node unchanged.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

/**
 * Hands the local broadcasts about bubbles to one bubble node until shut down.
 */
public class BubbleNodeBroadcastReceiver extends BroadcastReceiver {

    /**
     * The states send these same literals through sendOwnerBroadcast, so a change to one action
     * string must be made in both places.
     */
    private static final String EVENT_ACTIVATE_OFFER = "activateoffer";
    private static final String EVENT_CLOSE_OFFER = "closeoffer";
    private static final String EVENT_REMOVE_NODE = "removenode";
    private static final String EVENT_OFFER_RELEASED = "offerreleased";
    private static final String EVENT_OFFER_IMAGES_UPDATED = "offerimagesupdated";

    /**
     * Weak, so the receiver does not keep a removed node alive; once it is cleared, broadcasts are
     * dropped.
     */
    private final WeakReference<BubbleNode> owner;
    /**
     * Kept so that shutdown() reaches the same LocalBroadcastManager instance that registered the
     * receiver.
     */
    private final Context context;

    public BubbleNodeBroadcastReceiver(BubbleNode owner, Context context) {
        this.owner = new WeakReference<BubbleNode>(owner);
        this.context = context;

        // One filter per action. The single unregisterReceiver call in shutdown removes all five
        // registrations.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.registerReceiver(this, new IntentFilter(EVENT_ACTIVATE_OFFER));
        manager.registerReceiver(this, new IntentFilter(EVENT_CLOSE_OFFER));
        manager.registerReceiver(this, new IntentFilter(EVENT_REMOVE_NODE));
        manager.registerReceiver(this, new IntentFilter(EVENT_OFFER_RELEASED));
        manager.registerReceiver(this, new IntentFilter(EVENT_OFFER_IMAGES_UPDATED));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BubbleNode node = owner.get();
        String action = intent.getAction();

        // The node was collected before shutdown() ran, so the broadcast is ignored.
        if (node == null) {
            return;
        }

        // Any action other than the five is ignored without a call.
        if (action.equals(EVENT_ACTIVATE_OFFER)) {
            node.activateOffer(intent);
        } else if (action.equals(EVENT_CLOSE_OFFER)) {
            node.closeOffer(intent);
        } else if (action.equals(EVENT_REMOVE_NODE)) {
            node.removeNode(intent);
        } else if (action.equals(EVENT_OFFER_RELEASED)) {
            node.offerReleased(intent);
        } else if (action.equals(EVENT_OFFER_IMAGES_UPDATED)) {
            node.offerImagesUpdated(intent);
        }
    }

    /**
     * After this, no more callbacks arrive for any of the five actions.
     */
    public void shutdown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}

/*
 * Common base of the bubble node states. It gives empty parseProperties, enter and exit, and
 * provides sendOwnerBroadcast, through which states hand events to the node's
 * BubbleNodeBroadcastReceiver. Subclasses implement update, returning the name of the next state,
 * or null to stay in the current one.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Base of the bubble node states. The owner is held weakly, so owner() is null once the node has
 * gone; the states then do nothing.
 */
public abstract class BubbleNodeStateImpl implements State {

    private final WeakReference<SceneNode> owner;

    public BubbleNodeStateImpl(SceneNode owner) {
        this.owner = new WeakReference<SceneNode>(owner);
    }

    protected SceneNode owner() {
        return owner.get();
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {
    }

    @Override
    public void enter() {
    }

    @Override
    public void exit() {
    }

    /**
     * Sends a local broadcast meant for the owner node, marked with its hash code.
     */
    protected void sendOwnerBroadcast(String action) {
        // Nothing is sent once the owner has gone.
        SceneNode owner = owner();

        if (owner != null) {
            Intent intent = new Intent(action);
            // Tagged with the owner's hash code, since every node's receiver registers for the
            // same actions.
            intent.putExtra("ownerhashcode", owner.hashCode());
            LocalBroadcastManager.getInstance(owner.getContext()).sendBroadcast(intent);
        }
    }
}

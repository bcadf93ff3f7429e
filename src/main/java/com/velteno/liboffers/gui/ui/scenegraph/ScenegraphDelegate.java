/*
 * A single callback, handed each node once the graph has added it.
 */
package com.velteno.liboffers.gui.ui.scenegraph;

/**
 * Told when a node queued with {@link Scenegraph#createNode} has been created and put in the
 * graph.
 */
public interface ScenegraphDelegate {

    void onNodeAdded(SceneNode node);
}

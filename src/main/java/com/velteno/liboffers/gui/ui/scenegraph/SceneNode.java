/*
 * The contract every scene object meets; EmitterNode is one that draws but never collides or takes
 * touches. Position, direction, speed, scale and rotation are state each node keeps and reports
 * back.
 */
package com.velteno.liboffers.gui.ui.scenegraph;

import android.content.Context;
import android.graphics.PointF;

import java.util.HashMap;

/**
 * A node of the {@link Scenegraph}: it is updated and drawn once per frame, can be hit by a touch
 * point or by another node, and moves with a position, a unit direction and a speed. Positions
 * are in screen pixels with y growing upward from the bottom edge.
 */
public interface SceneNode {

    void initialise(HashMap<String, Object> initialisationData);

    void shutdown();

    void processMessage(HashMap<String, Object> message);

    /**
     * In EmitterNode, timestep is seconds since the last update and nominalTimestepFactor is the
     * exponent for per-frame rates, so 2 means the step spans two nominal frames.
     */
    void update(double timestep, double nominalTimestepFactor);

    void draw(float[] projectionMatrix, boolean projectionMatrixChanged);

    /**
     * True when the touch point (view coordinates, y growing downward) lies on the node.
     */
    boolean hitTest(PointF point);

    /**
     * True when a circle at testPoint (scene coordinates) with testRadius overlaps the node.
     */
    boolean hitTest(PointF testPoint, float testRadius);

    /**
     * EmitterNode returns direction scaled by speed as a new object on each call.
     */
    PointF velocity();

    void setScale(PointF scale);

    PointF scale();

    void setRotation(PointF rotation);

    PointF rotation();

    /**
     * EmitterNode returns 0, as it takes part in no collisions.
     */
    float radius();

    void setCollisionEnabled(boolean enabled);

    boolean collisionEnabled();

    /**
     * Whether another node's collision may change this node's direction and speed.
     */
    void setAllowCollisionChanges(boolean enabled);

    boolean allowCollisionChanges();

    void setAlphaMultiplier(float alpha);

    float alphaMultiplier();

    void setPosition(PointF position);

    PointF position();

    void setSpeed(float speed);

    float speed();

    void setDirection(PointF direction);

    PointF direction();

    Context getContext();

    /**
     * Rebuilds the node's GL assets after the surface has been recreated.
     */
    void recreateAssets();
}

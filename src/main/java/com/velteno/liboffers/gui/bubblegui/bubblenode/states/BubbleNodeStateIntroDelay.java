/*
 * Counts time from enter() and, once introDelayTime has passed, returns the state name given to
 * setNextState.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

import java.util.HashMap;

/**
 * The bubble waits out of sight for its intro delay ("introDelayTime", seconds), then goes on to
 * the next state it was given.
 */
public class BubbleNodeStateIntroDelay extends BubbleNodeStateImpl {

    private double introDelayTime;
    private double timeWaited;
    private String nextState;

    public BubbleNodeStateIntroDelay(SceneNode owner) {
        super(owner);
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {
        Object property = properties.get("introDelayTime");

        // Only a Double is read. Without one the delay is 0, so the next state follows on the
        // first update.
        if (property instanceof Double) {
            introDelayTime = (Double) property;
        }
    }

    /**
     * Must be set before the delay ends; while it is null, update returns null and the state is
     * kept.
     */
    public void setNextState(String nextState) {
        this.nextState = nextState;
    }

    @Override
    public void enter() {
        timeWaited = 0.0;
    }

    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        timeWaited += timestep;

        return (timeWaited >= introDelayTime) ? nextState : null;
    }
}

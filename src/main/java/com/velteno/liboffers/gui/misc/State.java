package com.velteno.liboffers.gui.misc;

import java.util.HashMap;

/**
 * One state of a {@link StateMachine}.
 */
public interface State {

    void parseProperties(HashMap<String, Object> properties);

    void enter();

    void exit();

    /**
     * @return the name of the state to change to, or null to stay in this one.
     */
    String update(double timestep, double nominalTimestepFactor);
}

package com.velteno.liboffers.gui.misc;

import java.util.HashMap;

/**
 * Something an object does every frame whatever its state, such as spinning or changing its
 * icon.
 */
public interface Behaviour {

    void parseProperties(HashMap<String, Object> properties);

    void update(double timestep, double nominalTimestepFactor, Object object);
}

package com.velteno.liboffers.gui.misc;

import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/**
 * Named states, one of them current. Each update runs the current state; a state name it returns
 * exits it and enters that state. Touches and gestures go to the current state when it takes
 * them.
 */
public class StateMachine implements TouchEvents, GestureEvents {

    private static final String LOG_TAG = "OffersStateMachine";

    private final HashMap<String, State> states = new HashMap<String, State>();
    private State currentState;
    private String currentStateName;

    public void addState(State state, String name) {
        states.put(name, state);
    }

    /**
     * An unknown name is logged and the current state stays.
     */
    public void setState(String name) {
        State nextState = states.get(name);

        if (nextState == null) {
            OffersLog.e(LOG_TAG, "No state named " + name);
            return;
        }

        if (currentState != null) {
            currentState.exit();
        }

        currentState = nextState;
        currentStateName = name;
        currentState.enter();
    }

    public void updateState(double timestep, double nominalTimestepFactor) {
        if (currentState != null) {
            String nextStateName = currentState.update(timestep, nominalTimestepFactor);

            if (nextStateName != null && !nextStateName.equals(currentStateName)) {
                setState(nextStateName);
            }
        }
    }

    /**
     * Exits the current state, so it lets go of what it holds (receivers, emitters).
     */
    public void shutdown() {
        if (currentState != null) {
            currentState.exit();
            currentState = null;
            currentStateName = null;
        }
    }

    @Override
    public void touchesBegan(MotionEvent event, View view) {
        if (currentState instanceof TouchEvents) {
            ((TouchEvents) currentState).touchesBegan(event, view);
        }
    }

    @Override
    public void touchesMoved(MotionEvent event, View view) {
        if (currentState instanceof TouchEvents) {
            ((TouchEvents) currentState).touchesMoved(event, view);
        }
    }

    @Override
    public void touchesCancelled(MotionEvent event, View view) {
        if (currentState instanceof TouchEvents) {
            ((TouchEvents) currentState).touchesCancelled(event, view);
        }
    }

    @Override
    public void touchesEnded(MotionEvent event, View view) {
        if (currentState instanceof TouchEvents) {
            ((TouchEvents) currentState).touchesEnded(event, view);
        }
    }

    @Override
    public void gestureRecognized(GestureRecognizer gestureRecognizer) {
        if (currentState instanceof GestureEvents) {
            ((GestureEvents) currentState).gestureRecognized(gestureRecognizer);
        }
    }
}

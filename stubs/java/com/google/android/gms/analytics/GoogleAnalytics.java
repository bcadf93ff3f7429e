/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics of Google Play services
 * (Google Analytics for Android), which is not served here. Holds the hits its trackers send
 * until they are dispatched, by dispatchLocalHits or once the local dispatch period has passed;
 * a dispatch writes each hit to the log instead of the network.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static final String LOG_TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private int localDispatchPeriodSeconds = 1800;
    private boolean dispatchScheduled;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /**
     * One instance per application.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new GoogleAnalytics(appContext);
        }
        return instance;
    }

    /**
     * Zero or less leaves dispatching to dispatchLocalHits.
     */
    public synchronized void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        localDispatchPeriodSeconds = dispatchPeriodInSeconds;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void dispatchLocalHits() {
        List<Map<String, String>> toDispatch;
        synchronized (this) {
            toDispatch = new ArrayList<Map<String, String>>(hits);
            hits.clear();
        }
        for (Map<String, String> hit : toDispatch) {
            Log.i(LOG_TAG, "Dispatched hit " + hit);
        }
    }

    synchronized void queueHit(Map<String, String> hit) {
        hits.add(hit);
        if (localDispatchPeriodSeconds > 0 && !dispatchScheduled) {
            dispatchScheduled = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (GoogleAnalytics.this) {
                        dispatchScheduled = false;
                    }
                    dispatchLocalHits();
                }
            }, localDispatchPeriodSeconds * 1000L);
        }
    }
}

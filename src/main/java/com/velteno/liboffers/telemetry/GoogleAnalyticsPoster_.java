/*
 * Subclass that wires up GoogleAnalyticsPoster. getInstance_ builds a new poster on each call and
 * injects uuidManager from UuidManager_ for the given Context; rebind swaps that Context and
 * repeats the injection.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.user.UuidManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class GoogleAnalyticsPoster_
    extends GoogleAnalyticsPoster
{

    private Context context_;

    private GoogleAnalyticsPoster_(Context context) {
        context_ = context;
        init_();
    }

    public static GoogleAnalyticsPoster_ getInstance_(Context context) {
        return new GoogleAnalyticsPoster_(context);
    }

    private void init_() {
        uuidManager = UuidManager_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void logAdvertisingIdAvailabilityEvent() {
        // The advertising-ID check runs on BackgroundExecutor, so the caller returns at once.
        // Anything the check throws goes to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    GoogleAnalyticsPoster_.super.logAdvertisingIdAvailabilityEvent();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}

/*
 * A single test runs a frame loop. Each frame it takes the next intent the game started and either
 * sets up the activity that intent names or, when the intent names no component, prints its data.
 * It then advances the main looper by one frame of looper time and sleeps for the same real time,
 * so background downloads can progress.
 */
package com.velteno.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.velteno.SdkTestRunner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the host's part for ExampleActivity under Robolectric: builds the activity, launches the
 * activities it starts and runs the main looper for a few seconds, with the log on standard
 * output. Run it with the README's example command.
 */
@RunWith(SdkTestRunner.class)
public class ExampleLauncher {
    private static final long RUN_MILLIS = 8000;
    private static final long FRAME_MILLIS = 16;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<ExampleActivity> game = Robolectric.buildActivity(ExampleActivity.class).setup();

        long end = System.currentTimeMillis() + RUN_MILLIS;
        while (System.currentTimeMillis() < end) {
            Intent started = shadowOf(game.get()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                System.out.println("[host] launching " + started.getComponent().getClassName());
                // The named class must be on the test classpath and be an Activity, or
                // Class.forName or asSubclass throws and the run ends.
                Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
            } else if (started != null) {
                System.out.println("[host] opening " + started.getData());
            }
            // idleFor moves only the looper's clock. The sleep lets real time pass for background
            // threads, whose results are posted back to this looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS));
            Thread.sleep(FRAME_MILLIS);
        }
        game.pause().stop().destroy();
    }
}

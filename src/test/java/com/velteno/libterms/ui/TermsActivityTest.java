/*
 * Exercises TermsActivity under Robolectric. Each case stores the age-gate flags and a last config
 * in SharedData, builds the activity with setup(), types an age and clicks Accept. It then checks
 * isFinishing, the age field's error and the ages reported to TermsActivityObservable observers.
 * acceptObserver appends getAgeOnAcceptance on every notification, so accepted lists the ages of
 * successful accepts in order. tearDown removes the observers from both singletons so that none
 * carry into the next test.
 */
package com.velteno.libterms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.velteno.SdkTestRunner;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.model.TermsConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

@RunWith(SdkTestRunner.class)
public class TermsActivityTest {
    private final List<Integer> accepted = new ArrayList<>();
    private final Observer acceptObserver = (o, e) -> accepted.add(TermsActivityObservable.getInstance().getAgeOnAcceptance());

    @Before
    public void setUp() {
        TermsActivityObservable.getInstance().addObserver(acceptObserver);
    }

    @After
    public void tearDown() {
        TermsActivityObservable.getInstance().deleteObservers();
        TermsObservable.getInstance().deleteObservers();
    }

    /**
     * saveStoredConfig persists the values so the activity's own SharedData sees them; open calls
     * store before building the activity for that reason.
     */
    private static void store(boolean ageGate, boolean canPassUnderAge, TermsConfig config) {
        SharedData data = new SharedData(RuntimeEnvironment.getApplication());
        data.loadStoredConfig();
        data.setAgeGateRequired(ageGate);
        data.setCanPassUnderAge(canPassUnderAge);
        data.setLastTermsConfig(config);
        data.saveStoredConfig();
    }

    private static TermsActivity open(boolean ageGate, boolean canPassUnderAge, TermsConfig config) {
        store(ageGate, canPassUnderAge, config);
        return Robolectric.buildActivity(TermsActivity.class, new Intent(RuntimeEnvironment.getApplication(), TermsActivity.class)).setup().get();
    }

    private static View view(TermsActivity dialog, String name) {
        // The id is resolved from its name at run time; getIdentifier gives 0 for a name that the
        // resources don't define.
        return dialog.findViewById(dialog.getResources().getIdentifier(name, "id", dialog.getPackageName()));
    }

    /** Enters the age and presses Accept; true when the dialog accepted and finished. */
    private static boolean accept(TermsActivity dialog, String age) {
        ((EditText) view(dialog, "velteno_ageField")).setText(age);
        view(dialog, "velteno_acceptButton").performClick();
        // isFinishing turns true once the activity has called finish, which separates an accepted
        // dialog from one that stayed open with an error.
        return dialog.isFinishing();
    }

    private static TermsConfig configWithAgeRequired(Integer age) {
        TermsConfig config = new TermsConfig();
        config.setAgeRequired(age);
        return config;
    }

    @Test
    public void ageThatIsEmptyOrNotANumberShowsAnError() {
        TermsActivity dialog = open(true, true, null);
        for (String age : new String[] {"", "abc"}) {
            ((EditText) view(dialog, "velteno_ageField")).setError(null);
            assertFalse(accept(dialog, age));
            assertNotNull(((EditText) view(dialog, "velteno_ageField")).getError());
        }
        assertTrue(accepted.isEmpty());
    }

    @Test
    public void underMinimumAgeIsRefusedWhenGatedAndAcceptedWhenItCanPass() {
        // The config's minimum, else the global one (13)
        TermsActivity gated = open(true, false, configWithAgeRequired(16));
        // 15 is below the config's minimum of 16 and under-age may not pass, so the dialog stays
        // open.
        assertFalse(accept(gated, "15"));
        assertNotNull(((EditText) view(gated, "velteno_ageField")).getError());
        // 16 meets the minimum exactly, so it is accepted and reported.
        assertTrue(accept(gated, "16"));
        // With no config the global minimum of 13 applies, and 12 is refused.
        assertFalse(accept(open(true, false, null), "12"));
        // With canPassUnderAge set, 5 passes even though the config's minimum is 16.
        assertTrue(accept(open(true, true, configWithAgeRequired(16)), "5"));
        // Only the two accepts notified observers, with the entered ages 16 and 5 in that order.
        assertEquals(List.of(16, 5), accepted);
    }

    @Test
    public void ageFieldFollowsStoredAgeGateAndRefreshesWhenDownloadFinishes() {
        TermsActivity dialog = open(false, false, null);
        assertEquals(View.GONE, view(dialog, "velteno_ageField").getVisibility());
        // The age gate is turned on after the activity exists; the field only changes once the
        // download-finished event arrives.
        store(true, false, null);
        TermsObservable.getInstance().notifyEvent(TermsObservable.Events.TERMS_DOWNLOAD_FINISHED);
        // Idling runs the work that the event posted to the main thread before the visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(dialog, "velteno_ageField").getVisibility());

        // Without the age field, Accept gives age 0.
        assertTrue(accept(open(false, false, null), "abc"));
        assertEquals(List.of(0), accepted);
    }

    @Test
    public void documentButtonsOpenTheDocumentIntents() {
        TermsConfig config = new TermsConfig();
        config.setTermsUrl("http://docs.example/tos");
        TermsActivity dialog = open(false, false, config);
        String[][] cases = {
                {"velteno_termsButton", "http://docs.example/tos"},
                {"velteno_privacyPolicyButton", "http://terms.example/privacy-policy"},
                {"velteno_eulaButton", "http://terms.example/eula"}};
        for (String[] c : cases) {
            view(dialog, c[0]).performClick();
            // Takes the started intents one at a time in order, so each click is checked against
            // its own intent.
            Intent started = shadowOf(dialog).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(c[1], started.getDataString());
        }
    }
}

/*
 * Exercises TermsImpl's startup rules and dialog flow under Robolectric: which flags it stores,
 * what it tells the TermsListener, and when it downloads a terms configuration. Some tests use the
 * constructor that downloads over HTTP from TermsTestServer and poll background work with waitFor.
 * The others use startWithStored, which seeds the stored preferences and passes a controller that
 * only records its listener, so a test can answer or fail the download by hand. Observers are
 * added in setUp and removed in tearDown so that events from one test never reach the next.
 */
package com.velteno.libterms;

import static com.velteno.libterms.TermsTestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.velteno.SdkTestRunner;
import com.velteno.libterms.Terms.TermsComplianceLevel;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.http.TermsConfigurationDownloadController;
import com.velteno.libterms.http.TermsConfigurationRequestParameters;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.ui.TermsActivity;
import com.velteno.libterms.ui.TermsActivityObservable;
import com.velteno.libterms.ui.TermsObservable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(SdkTestRunner.class)
public class TermsImplTest {
    /**
     * Short names for the three compliance levels used in the test tables.
     */
    private static final TermsComplianceLevel FULLY = TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT;
    private static final TermsComplianceLevel SENSITIVE = TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE;
    private static final TermsComplianceLevel GATED = TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED;

    /**
     * A concurrent list, because the listener and observers can be called from the download thread
     * while the test thread reads.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /** Each TERMS_DOWNLOAD_FINISHED the dialog is told of. */
    private final List<Object> downloads = new CopyOnWriteArrayList<>();
    private final Observer downloadObserver = (o, e) -> downloads.add(e);
    private final TermsListener listener = new TermsListener() {
        public void ageVerificationPendingDialogDisplay() { heard.add("pending"); }
        public void ageVerificationCriteriaMet() { heard.add("met"); }
        public void ageVerificationCriteriaNotMet() { heard.add("notMet"); }
        // Records whether the call came on the main looper, so the tests can assert that the
        // real-name notice is delivered there.
        public void countryIsRealNameSensitive() { heard.add(Looper.myLooper() == Looper.getMainLooper() ? "realName" : "realNameOffMain"); }
    };
    /** Stands in for the download so the rules run without a server; answers when told. */
    private final TermsConfigurationDownloadController controller = new TermsConfigurationDownloadController() {
        public void downloadTermsConfiguration(TermsConfigurationRequestParameters params, TermsConfigControllerListener l) {
            downloadListener = l;
        }
        public TermsConfig getCurrentTermsConfig() { return null; }
    };
    /**
     * Set only when TermsImpl asks the controller to download; after startWithStored, null means
     * no download was started.
     */
    private TermsConfigurationDownloadController.TermsConfigControllerListener downloadListener;
    private Activity activity;
    private TermsTestServer server;
    private Terms terms;

    @Before
    public void setUp() throws Exception {
        // setup() runs the activity through its lifecycle, so its context and SharedPreferences
        // can back SharedData.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = new TermsTestServer();
        // Every TermsObservable event is collected here; the tests count downloads from this list.
        TermsObservable.getInstance().addObserver(downloadObserver);
    }

    @After
    public void tearDown() {
        server.close();
        TermsObservable.getInstance().deleteObservers();
        TermsActivityObservable.getInstance().deleteObservers();
    }

    /**
     * A fresh SharedData is loaded each time, so assertions see what was last saved rather than a
     * copy held in memory.
     */
    private SharedData stored() {
        SharedData data = new SharedData(activity);
        data.loadStoredConfig();
        return data;
    }

    /**
     * Boxed parameters let a test leave any config field null.
     */
    static TermsConfig config(Integer version, Integer ageRequired, Boolean requiresTermsAccept, String countryCode) {
        TermsConfig config = new TermsConfig();
        config.setVersion(version);
        config.setAgeRequired(ageRequired);
        config.setRequiresTermsAccept(requiresTermsAccept);
        config.setCountryCode(countryCode);
        return config;
    }

    /** A fresh store holding the given state, then a start through the stand-in download. */
    private TermsImpl startWithStored(boolean preCOPPA, TermsComplianceLevel level, TermsComplianceLevel previousLevel,
                                      Integer ageOnAccept, TermsConfig config) {
        // Clears the "TermsSharedData" preferences, what the listener heard and the recorded
        // download listener, so each table row starts clean.
        activity.getSharedPreferences("TermsSharedData", 0).edit().clear().commit();
        heard.clear();
        downloadListener = null;
        SharedData data = stored();
        data.setPreviousTermsComplianceLevel(previousLevel);
        // Acceptance is recorded only when an age on accept is given; otherwise the flag stays
        // null, as on a first run.
        data.setHasAcceptedOnFirstRun(ageOnAccept != null ? Boolean.TRUE : null);
        data.setAgeOfUserOnAccept(ageOnAccept);
        data.setLastTermsConfig(config);
        // A stored config is stamped as checked now, which puts it inside the cache period; with
        // no config, the date stays unset.
        data.setDateLastCheckedDate(config != null ? new Date() : null);
        data.saveStoredConfig();
        return new TermsImpl(activity, listener, controller, null, preCOPPA, level, null, null);
    }

    private String dialogFlags() {
        SharedData data = stored();
        // A capital letter means the flag is set: T for terms acceptance required, A for age gate
        // required, U for under-age can pass. For example, "TaU" means a terms dialog, no age
        // gate, and under-age allowed.
        return (data.getTermAcceptanceRequired() ? "T" : "t") + (data.getAgeGateRequired() ? "A" : "a") + (data.getCanPassUnderAge() ? "U" : "u");
    }

    // T1
    @Test
    public void downloadsConfigOffMainThreadStoresItAndTellsListener() throws Exception {
        // The latch makes the server hold its answer, so the state while the download is in flight
        // can be checked first.
        server.hold = new CountDownLatch(1);
        terms = new TermsImpl(activity, listener, false, GATED, null, null);
        waitFor(() -> server.requests.size() == 1);
        // While the answer is held, no download event has arrived and the listener has only heard
        // that a dialog is pending.
        assertTrue(downloads.isEmpty());
        assertEquals(List.of("pending"), heard);
        server.hold.countDown();
        waitFor(() -> !downloads.isEmpty());
        assertEquals("http://terms.example/getLatest/unknown/0/terms-2.10-498%2Ctermsapi-1.3/com.velteno.sdk/Android/false/0/ageGated", server.requests.get(0));
        assertEquals("en", server.languages.get(0));
        assertEquals(1, downloads.size());
        // Version 3 and country GB come from the server's answer, since nothing in this test sets
        // them.
        assertEquals(3, stored().getLastTermsConfig().getVersion().intValue());
        assertEquals("GB", stored().getCountryCode());
        assertEquals(List.of("pending"), heard);
    }

    // T1, server down: Restlet's own retries make this take about 12 s.
    @Test
    public void serverDownTellsListenerFromStoredDataAndReportsFailure() throws Exception {
        // Stored acceptance at age 20 of a config that needs 13, last checked at the epoch, so the
        // cache has long expired and a download is tried.
        SharedData data = stored();
        data.setPreviousTermsComplianceLevel(GATED);
        data.setHasAcceptedOnFirstRun(true);
        data.setAgeOfUserOnAccept(20);
        data.setLastTermsConfig(config(2, 13, true, "CN"));
        data.setDateLastCheckedDate(new Date(0));
        data.saveStoredConfig();
        server.down();
        terms = new TermsImpl(activity, listener, false, GATED, null, null);
        // "met" is heard at once from the stored data, before the failing download ends.
        assertEquals(List.of("met"), heard);
        waitFor(() -> !downloads.isEmpty());
        // Idling the main looper runs the real-name notice that was posted there, which makes
        // "realName" appear after the failure.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, downloads.size());
        // The failure keeps the old config and leaves the check date at the epoch, far more than
        // 14 days ago.
        assertEquals(2, stored().getLastTermsConfig().getVersion().intValue());
        assertTrue(stored().getMillisSinceLastCheckedDate() > TimeUnit.DAYS.toMillis(14));
        assertEquals(List.of("met", "realName"), heard);
    }

    // T2
    @Test
    public void realNameSensitiveCountryIsToldOnMainThread() throws Exception {
        // The server answers with country KR, which the listener must be told about on the main
        // thread.
        server.body = "{\"version\":3,\"ageRequired\":0,\"requiresTermsAccept\":true,\"countryCode\":\"KR\"}";
        terms = new TermsImpl(activity, listener, false, FULLY, null, null);
        waitFor(() -> heard.size() == 2);
        assertEquals(List.of("pending", "realName"), heard);

        // A later start within the cache period tells it from the stored configuration
        startWithStored(false, FULLY, FULLY, 20, config(3, 0, true, "CN"));
        waitFor(() -> heard.size() == 2);
        // No download was started, because the stored config was checked just now.
        assertNull(downloadListener);
        assertEquals(List.of("met", "realName"), heard);
    }

    // T3
    @Test
    public void acceptedDialogStoresAcceptanceAndTellsListener() throws Exception {
        // With EULA_BUTTON in the UI config, the dialog below hides the EULA button and shows the
        // terms button.
        terms = new TermsImpl(activity, listener, false, GATED, new TermsUIConfig(TermsUIConfig.TermsUIItem.EULA_BUTTON), null);
        waitFor(() -> downloads.size() == 1);
        Intent intent = terms.intentForTermsDialogActivity();
        assertEquals(TermsActivity.class.getName(), intent.getComponent().getClassName());
        // Building the activity from TermsImpl's own intent runs the dialog against the state
        // TermsImpl has stored.
        TermsActivity dialog = Robolectric.buildActivity(TermsActivity.class, intent).setup().get();
        assertEquals(View.GONE, dialog.findViewById(id("velteno_eulaButton")).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(id("velteno_termsButton")).getVisibility());
        EditText age = dialog.findViewById(id("velteno_ageField"));
        assertEquals(View.VISIBLE, age.getVisibility());
        age.setText("20");
        // Age 20 passes, so accepting closes the dialog and the listener hears "met". The stored
        // accepted version is 3, the version that was downloaded.
        dialog.findViewById(id("velteno_acceptButton")).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(List.of("pending", "met"), heard);
        SharedData data = stored();
        assertEquals(List.of(true, 20, 3), List.of(data.getHasAcceptedOnFirstRun(), data.getAgeOfUserOnAccept(), data.getVersionUserAccepted()));
    }

    /**
     * View ids are looked up by name at run time from the app's resources.
     */
    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    // T4
    @Test
    public void documentIntentsUseConfigUrlElseStringDefault() throws Exception {
        // Only termsUrl is set, so the privacy policy and EULA intents fall back to their default
        // URLs.
        server.body = "{\"version\":3,\"termsUrl\":\"http://docs.example/tos\"}";
        terms = new TermsImpl(activity, listener, false, FULLY, null, null);
        waitFor(() -> downloads.size() == 1);
        assertEquals(Intent.ACTION_VIEW, terms.intentForTermsOfService().getAction());
        assertEquals("http://docs.example/tos", terms.intentForTermsOfService().getDataString());
        assertEquals("http://terms.example/privacy-policy", terms.intentForPrivacyPolicy().getDataString());
        assertEquals("http://terms.example/eula", terms.intentForEndUserLicenseAgreement().getDataString());
    }

    // T5
    @Test
    public void buttonTextsComeFromTheNamedResourcePackage() throws Exception {
        terms = new TermsImpl(activity, listener, false, FULLY, null, null);
        assertEquals(List.of("Terms of Service", "Privacy Policy", "EULA"), List.of(terms.textForTermsOfServiceButton(),
                terms.textForPrivacyPolicyButton(), terms.textForEndUserLicenseAgreementButton()));
        Terms named = new TermsImpl(activity, listener, false, FULLY, null, "com.example.other");
        // With another resource package named, no text is found there and the lookup gives null.
        assertNull(named.textForTermsOfServiceButton());
        // Both instances start a download; waiting for both lets them finish before tearDown
        // closes the server.
        waitFor(() -> downloads.size() == 2);
    }

    // T6
    @Test
    public void startWithin14DaysDoesNotDownloadUntilCacheFlushedOrExpired() throws Exception {
        terms = new TermsImpl(activity, listener, false, FULLY, null, null);
        waitFor(() -> downloads.size() == 1);
        // The second start finds a config checked moments ago and makes no request; the sleep
        // gives it time to show one if it would.
        TermsImpl second = new TermsImpl(activity, listener, false, FULLY, null, null);
        Thread.sleep(300);
        assertEquals(1, server.requests.size());
        // flushCache on any instance clears the stored state, so the next start downloads again.
        second.flushCache();
        terms = new TermsImpl(activity, listener, false, FULLY, null, null);
        waitFor(() -> downloads.size() == 2);
        SharedData data = stored();
        // Backdating the last check by 15 days, past the 14-day period, also forces a download.
        data.setDateLastCheckedDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15)));
        data.saveStoredConfig();
        terms = new TermsImpl(activity, listener, false, FULLY, null, null);
        waitFor(() -> downloads.size() == 3);
        assertEquals(3, server.requests.size());
    }

    @Test
    public void dialogLogicPerLevel() {
        // preCOPPA, level -> Terms dialog / Age gate / under-age can pass, and what the listener hears at once
        Object[][] cases = {
                {true, FULLY, "tau", List.of("met")},
                {true, SENSITIVE, "taU", List.of()},
                {true, GATED, "tau", List.of()},
                {false, FULLY, "TaU", List.of("pending")},
                {false, SENSITIVE, "TAU", List.of("pending")},
                {false, GATED, "TAu", List.of("pending")}};
        for (Object[] c : cases) {
            startWithStored((Boolean) c[0], (TermsComplianceLevel) c[1], null, null, null);
            assertEquals(c[2], dialogFlags());
            assertEquals(c[3], heard);
        }
    }

    @Test
    public void serverConfigOverridesDialogLogic() {
        // A stored config with age 0 and no terms acceptance turns off both dialogs even for a
        // gated game.
        startWithStored(false, GATED, GATED, null, config(1, 0, false, "GB"));
        assertEquals("tau", dialogFlags());
        assertEquals(List.of("met"), heard);

        // A config requiring age 16 and terms turns both dialogs on even for a pre-COPPA fully
        // compliant game, with under-age not allowed.
        startWithStored(true, FULLY, FULLY, null, config(1, 16, true, "GB"));
        assertEquals("TAu", dialogFlags());
        assertEquals(List.of("pending"), heard);

        // A pre-COPPA age gated game waits for its first config, then tells the listener,
        // from the config or, when the download fails, from the stored data alone.
        startWithStored(true, GATED, null, null, null);
        assertEquals(List.of(), heard);
        // Answering through the recorded listener delivers the config synchronously on the test
        // thread.
        downloadListener.termsDownloaded(config(1, 0, false, "GB"));
        assertEquals(List.of("met"), heard);
        startWithStored(true, SENSITIVE, null, null, null);
        // With nothing stored, a failed download leaves a pre-COPPA SENSITIVE game reporting
        // "notMet".
        downloadListener.termsDownloadFailed("offline");
        assertEquals(List.of("notMet"), heard);
    }

    @Test
    public void complianceLevelChangeBetweenStarts() {
        // previous level, new level, age on accept -> reaccept pending, stored age after
        Object[][] cases = {
                {FULLY, GATED, 20, true, 0},
                {SENSITIVE, GATED, 10, true, 10},
                {SENSITIVE, GATED, 20, false, 20},
                {GATED, SENSITIVE, 10, true, 10},
                {GATED, FULLY, 10, false, 10}};
        for (Object[] c : cases) {
            startWithStored(false, (TermsComplianceLevel) c[1], (TermsComplianceLevel) c[0], (Integer) c[2], config(1, 13, true, "GB"));
            SharedData data = stored();
            assertEquals(c[3], data.getReacceptIsPending());
            assertEquals(c[4], data.getAgeOfUserOnAccept());
            assertEquals(c[1], data.getPreviousTermsComplianceLevel());
            // A level change drops the stored config and starts a download, even though the config
            // was checked just now.
            assertNull(data.getLastTermsConfig());
            assertNotNull(downloadListener);
            assertEquals(List.of((Boolean) c[3] ? "pending" : "met"), heard);
        }
    }

    @Test
    public void acceptanceIsStoredAndJudgedByAgeWhenAgeSensitive() {
        for (int age : new int[] {12, 13}) {
            // An age-sensitive game with a config that needs age 13, tried with ages on either
            // side of that limit.
            terms = startWithStored(false, SENSITIVE, SENSITIVE, null, config(5, 13, true, "GB"));
            // Sets the age and fires the accept event the dialog would send, without building the
            // dialog.
            TermsActivityObservable.getInstance().setAgeOnAcceptance(age);
            TermsActivityObservable.getInstance().notifyEvent(TermsActivityObservable.Events.DIALOG_ACCEPT_WAS_PRESSED);
            // Observers are removed before the next loop, so this instance does not also react to
            // the next accept.
            TermsActivityObservable.getInstance().deleteObservers();
            assertEquals(List.of("pending", age < 13 ? "notMet" : "met"), heard);
            SharedData data = stored();
            // Acceptance is stored either way; only the listener's verdict depends on age, with 12
            // giving "notMet" and 13 giving "met".
            assertEquals(List.of(true, false, age, 5), List.of(data.getHasAcceptedOnFirstRun(), data.getReacceptIsPending(),
                    data.getAgeOfUserOnAccept(), data.getVersionUserAccepted()));
        }
    }

    @Test
    public void instanceTheGameNoLongerHoldsIsNotKeptAlive() throws Exception {
        // Only the weak reference holds the new instance. Up to 50 collections spaced 20 ms apart
        // show whether anything else keeps it reachable.
        WeakReference<TermsImpl> instance = new WeakReference<>(startWithStored(false, FULLY, FULLY, 20, config(3, 0, true, "GB")));
        for (int i = 0; i < 50 && instance.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(instance.get());
    }
}

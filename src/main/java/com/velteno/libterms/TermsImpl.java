/*
 * Runs the terms flow. On construction it loads the persisted SharedData, reconciles a
 * compliance-level change, starts a config download when the cached config is stale, and derives
 * which dialog parts are needed. It then tells the listener either that the dialog is pending or
 * whether the age criteria are met. Download callbacks and the dialog's accept event, which
 * arrives through the process-wide TermsActivityObservable, rerun these steps against the reloaded
 * stored data. The complianceHandled and ageVerificationPendingShown flags make each listener
 * outcome fire at most once per instance, however often the evaluation runs.
 */
package com.velteno.libterms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.velteno.libterms.config.ServerConfig;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.http.TermsConfigurationDownloadController;
import com.velteno.libterms.http.TermsConfigurationDownloadControllerAsyncImpl;
import com.velteno.libterms.http.TermsConfigurationRequestParameters;
import com.velteno.libterms.legal.RealNameSensitivity;
import com.velteno.libterms.legal.RealNameSensitivityImpl;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.ui.TermsActivity;
import com.velteno.libterms.ui.TermsActivityObservable;
import com.velteno.libterms.ui.TermsObservable;
import com.velteno.libterms.ui.TermsTextIntentProvider;
import com.velteno.libterms.utils.TermsLog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of the Terms interface.
 */
public final class TermsImpl
        implements Terms, TermsConfigurationDownloadController.TermsConfigControllerListener, Observer {

    /**
     * Held weakly, so every notification is silently skipped once the listener has been collected.
     * The constructor rejects a null listener.
     */
    private final WeakReference<TermsListener> listenerRef;

    /**
     * Held strongly, because it is needed to build intents, read string resources and find the
     * main looper.
     */
    private final Activity activity;
    /**
     * Null when the instance is built through the public constructor; downloadConfigIfStale then
     * creates the async implementation the first time a download is needed.
     */
    private TermsConfigurationDownloadController downloadController;

    /**
     * Shared data relevant to both preCOPPA and postCOPPA copies of the library
     */
    private SharedData sharedData;

    /**
     * Compliance level to use. See the interface for a description of the levels
     */
    private TermsComplianceLevel complianceLevel;

    /**
     * Fourteen days, which is 14 × 86,400,000 = 1,209,600,000 ms. A config last checked fifteen
     * days ago (1,296,000,000 ms) counts as stale and is downloaded again.
     */
    private static final long cacheExpiryMillis = TimeUnit.DAYS.toMillis(14);

    /**
     * Are we using the preCOPPA version of the library?
     */
    private boolean preCoppa = false;

    /**
     * Whether the listener has already been told the outcome of the compliance check.
     */
    private boolean complianceHandled = false;

    /**
     * Whether the listener has already been told that the dialog is pending display.
     */
    private boolean ageVerificationPendingShown = false;

    /**
     * The UI configurator, for showing and hiding specific items in the UI.
     */
    private TermsUIConfig uiConfig;

    /**
     * Real name sensitivity
     */
    private RealNameSensitivity realNameSensitivity;

    /**
     * Whether the configuration download failed, so that there is no first config to wait for.
     */
    private boolean configDownloadFailed = false;

    /**
     * Observes the dialog in place of this instance, holding it weakly, so that the process-wide
     * observable does not keep this instance and its activity alive.
     */
    private final Observer activityObserver = new WeakObserver(this);

    /**
     * Constructor.
     */
    TermsImpl(Activity activity,
              TermsListener listener,
              TermsConfigurationDownloadController downloadController,
              SharedData sharedData,
              boolean preCOPPA,
              TermsComplianceLevel termsComplianceLevel,
              TermsUIConfig uiConfig,
              String resourcePackageName) {

        // termsComplianceLevel.name() runs before any argument check, so a null compliance level
        // ends here with a NullPointerException.
        TermsLog.d("Terms", "Terms constructing [listener " + listener +
                "][configController " + downloadController +
                "][preCoppa " + preCOPPA +
                "][resPkg " + resourcePackageName +
                "][cmpLvl " + termsComplianceLevel.name() + "]");

        if (listener == null) {
            throw new IllegalArgumentException("TermsListener must be set on construction of Terms");
        }

        if (activity == null) {
            throw new IllegalArgumentException("No activity");
        }

        this.uiConfig = uiConfig;
        this.realNameSensitivity = new RealNameSensitivityImpl();

        // Set up our observable
        TermsActivityObservable.getInstance().addObserver(activityObserver);

        this.listenerRef = new WeakReference<TermsListener>(listener);
        this.activity = activity;
        this.downloadController = downloadController;
        this.preCoppa = preCOPPA;
        this.complianceLevel = termsComplianceLevel;
        if (sharedData == null) {
            this.sharedData = new SharedData(activity);
        } else {
            this.sharedData = sharedData;
        }
        // Persisted state is loaded first so the resource package name is written into it rather
        // than over it. The save then lets later calls to getResourcePackageNameOrDefault see the
        // name.
        this.sharedData.loadStoredConfig();
        this.sharedData.setResourcePackageName(resourcePackageName);
        this.sharedData.saveStoredConfig();

        // The order matters. A level change clears the stored config and its check date before the
        // staleness check runs, populateDialogLogic writes the flags that
        // isDialogRequiredToBeDisplayed reads, and the listener is told last.
        checkComplianceLevelChange(this.sharedData, termsComplianceLevel);
        downloadConfigIfStale(this.sharedData);
        populateDialogLogic(this.sharedData);
        informListenerIfDialogRequired();
        TermsLog.publicAPI("Terms", "*** [TermsSDK] v" + ServerConfig.SDK_VERSION + " build " + ServerConfig.SDK_BUILD_NUMBER + " (release) ***");
    }

    /**
     * Constructor for general public use.
     */
    public TermsImpl(Activity activity,
                     TermsListener listener,
                     boolean preCOPPA,
                     TermsComplianceLevel termsComplianceLevel,
                     TermsUIConfig uiConfig,
                     String resourcePackageName) {
        // Passing null for the controller and the shared data makes the main constructor create a
        // SharedData from the activity and leave controller creation to downloadConfigIfStale.
        this(activity, listener, null, null, preCOPPA, termsComplianceLevel, uiConfig, resourcePackageName);
    }

    /**
     * Removes the WeakObserver from the singleton observable. Until this runs, the WeakObserver
     * stays registered but forwards nothing once this instance has been collected.
     */
    @Override
    public void finalize()
            throws Throwable {
        //Observer dangling reference might happen
        TermsActivityObservable.getInstance().deleteObserver(activityObserver);
        super.finalize();
    }

    /**
     * Returns a new intent for launching the Terms dialog.
     */
    @Override
    public Intent intentForTermsDialogActivity() {
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-activity context.
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing TermsActivity forward instead of
        // stacking another one.
        Intent intent = new Intent(this.activity, TermsActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // If we have a UI configuration, pass it over.  It's optional.
        if (this.uiConfig != null) {
            // The dialog receives the UI configuration as an integer list under the "uiConfig"
            // extra; without a config the extra is simply absent.
            intent.putIntegerArrayListExtra("uiConfig", uiConfig.uiConfigAsArrayList());
        }

        return intent;
    }

    /**
     * Pass back an intent to display the Terms of Service.
     */
    @Override
    public Intent intentForTermsOfService() {
        // A new provider is built on every call from the latest stored config, so the intent
        // reflects any download that finished after construction. The privacy policy and EULA
        // methods work the same way.
        TermsTextIntentProvider provider = new TermsTextIntentProvider(sharedData.getLastTermsConfig(), activity, sharedData.getResourcePackageNameOrDefault());

        return provider.intentForTermsOfService();
    }

    /**
     * Pass back an intent to display the Privacy Policy.
     */
    @Override
    public Intent intentForPrivacyPolicy() {
        TermsTextIntentProvider provider = new TermsTextIntentProvider(sharedData.getLastTermsConfig(), activity, sharedData.getResourcePackageNameOrDefault());

        return provider.intentForPrivacyPolicy();
    }

    @Override
    public Intent intentForEndUserLicenseAgreement() {
        TermsTextIntentProvider provider = new TermsTextIntentProvider(sharedData.getLastTermsConfig(), activity, sharedData.getResourcePackageNameOrDefault());

        return provider.intentForEndUserLicenseAgreement();
    }

    @Override
    public String textForTermsOfServiceButton() {
        // Looks up the string resource velteno_termsButton and returns null when it does not
        // exist.
        return getStringResource("termsButton");
    }

    @Override
    public String textForPrivacyPolicyButton() {
        return getStringResource("privacyPolicyButton");
    }

    @Override
    public String textForEndUserLicenseAgreementButton() {
        return getStringResource("eulaButton");
    }

    private String getStringResource(String resourceShortname) {
        String returnValue = null;

        Context context = activity.getApplicationContext();

        if (context != null) {
            // The resource is resolved by name in the configured resource package, so the
            // shortname eulaButton becomes velteno_eulaButton. getIdentifier returns 0 when no
            // such string exists, which leaves the result null.
            int resourceId = context.getResources().getIdentifier("velteno_" + resourceShortname, "string", sharedData.getResourcePackageNameOrDefault());
            if (resourceId != 0) {
                returnValue = context.getString(resourceId);
            }
        }

        return returnValue;
    }

    /**
     * Informs the listener if the dialog is required to be shown.
     */
    private void informListenerIfDialogRequired() {
        // handled marks the waiting case in which nothing is sent yet. This is a preCOPPA game
        // that is age gated or age sensitive, with no stored config and no failed download.
        // termsDownloaded or termsDownloadFailed calls this method again when the download ends.
        boolean handled = false;

        // See if we are in the position of needing to wait for a moment before informing any listeners
        if (preCoppa &&
                (complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED ||
                        complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE) &&
                sharedData.getLastTermsConfig() == null &&
                !configDownloadFailed) {

            TermsLog.d("Terms", "informListenerIfDialogRequired - preCOPPA age gated game " +
                    "without download - not doing anything yet");
            handled = true;
        }

        // Without the Terms config data we can't inform the listener because we don't have
        // any good data to go off
        if (!handled) {

            // A dialog that still has to be shown only triggers the pending notice. The criteria
            // outcome waits for the accept event handled in update.
            if (isDialogRequiredToBeDisplayed()) {
                notifyAgeVerificationPending();
            } else {
                evaluateComplianceLevel();
            }
        }
    }

    private void notifyAgeVerificationPending() {
        // The notice is skipped once it has been sent, and also once the compliance outcome has
        // been delivered. A later re-evaluation therefore cannot report pending after met or not
        // met.
        if (!ageVerificationPendingShown && !complianceHandled) {
            ageVerificationPendingShown = true;

            TermsListener listener = listenerRef.get();
            if (listener != null) {
                listener.ageVerificationPendingDialogDisplay();
            }
        }
    }

    private void evaluateComplianceLevel() {
        if (!complianceHandled) {
            // The flag is set before notifying, so the outcome is delivered at most once, even if
            // the constructor, a download callback and the accept event all reach this point.
            complianceHandled = true;

            switch (complianceLevel) {
                case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT:
                // The fully compliant and age-gated levels meet the criteria without any age
                // comparison.
                case TERMS_COMPLIANCE_LEVEL_AGE_GATED: {
                    notifyAgeVerificationCriteriaMet();
                }
                break;
                case TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE: {
                    // Against a minimum of 13, an accepted age of 12 reports not met, while 13 or
                    // above reports met. A null stored age always reports not met.
                    Integer ageOnAccept = sharedData.getAgeOfUserOnAccept();

                    if (ageOnAccept != null && ageOnAccept.intValue() >= getMinimumAge()) {
                        notifyAgeVerificationCriteriaMet();
                    } else {
                        notifyAgeVerificationCriteriaNotMet();
                    }
                }
                break;

                default: {
                    throw new IllegalStateException("Unsupported compliance level");
                }
            }
        }
    }

    private void notifyAgeVerificationCriteriaMet() {
        TermsListener listener = listenerRef.get();
        if (listener != null) {
            listener.ageVerificationCriteriaMet();
        }
    }

    private void notifyAgeVerificationCriteriaNotMet() {
        TermsListener listener = listenerRef.get();
        if (listener != null) {
            listener.ageVerificationCriteriaNotMet();
        }
    }

    /**
     * The stored config's required age takes precedence over ServerConfig.GLOBAL_MINIMUM_AGE
     * whenever it is present, including a value of 0.
     */
    private int getMinimumAge() {
        int minAge = ServerConfig.GLOBAL_MINIMUM_AGE;
        TermsConfig config = sharedData.getLastTermsConfig();
        if (config != null && config.getAgeRequired() != null) {
            minAge = config.getAgeRequired();
        }

        return minAge;
    }

    private void downloadConfigIfStale(SharedData sharedData) {
        Long timeSinceLastCheckMillis = sharedData.getMillisSinceLastCheckedDate();

        // A value of -1 is treated as never checked, and any elapsed time above cacheExpiryMillis
        // also forces a download.
        if (timeSinceLastCheckMillis == -1 || timeSinceLastCheckMillis > cacheExpiryMillis) {
            TermsLog.d("Terms", "Starting TermsConfigurationDownloadController...");

            if (downloadController == null) {
                downloadController = createDownloadController();
            }

            String serverUrl = getTermsServerUrl();
            TermsLog.d("Terms", "Using Server URL: " + serverUrl);

            TermsConfigurationRequestParameters requestParameters = new TermsConfigurationRequestParameters(activity,
                    sharedData, serverUrl, preCoppa, complianceLevel);

            // This instance is the callback target, and termsDownloaded or termsDownloadFailed
            // completes the flow later.
            downloadController.downloadTermsConfiguration(requestParameters, this);
        } else {
            TermsLog.d("Terms", "TermsConfig is up-to-date");
            // With a fresh cache no download callback will come, so the real-name check runs on
            // the stored config right away.
            notifyIfRealNameSensitive(sharedData.getLastTermsConfig());
        }
    }

    private TermsConfigurationDownloadController createDownloadController() {
        return new TermsConfigurationDownloadControllerAsyncImpl(activity);
    }

    private String getTermsServerUrl() {
        String urlAsString = null;

        // A decode that yields an empty string throws an IllegalArgumentException, which
        // propagates to the caller. Only an UnsupportedEncodingException falls back to the literal
        // below.
        try {
            urlAsString = URLDecoder.decode("http%3A%2F%2Fterms.example", "UTF-8");
            if (urlAsString == null || urlAsString.length() == 0) {
                throw new IllegalArgumentException("Could not parse the terms configuration url");
            }

        } catch (UnsupportedEncodingException e) {
            TermsLog.e("Terms", "Unsupported encoding" + e);
            urlAsString = "http://terms.example";
        }

        return urlAsString;
    }

    /**
     * Logic derivation of whether the dialog should be shown, built up by cases.
     * <p/>
     * Debug logs will tell us the reasoning.
     */
    private void populateDialogLogic(SharedData sharedData) {

        // The derivation has two stages: a base table chosen from preCoppa and complianceLevel,
        // then overrides from the server config when one is stored.
        boolean countAgeDown = false;
        boolean showAgeGate = false;
        boolean showDialog = false;

        // Every preCOPPA level shows neither the dialog nor the age gate, and only age-sensitive
        // sets countAgeDown. Post-COPPA always shows the dialog, adds the age gate except when
        // fully compliant, and sets countAgeDown except when age gated.
        if (preCoppa &&
                complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT) {

            TermsLog.d("Terms", "Dialog logic: pre-coppa & fully compliant - tau");
            showDialog = false;
            showAgeGate = false;
            countAgeDown = false;
        } else if (preCoppa &&
                complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE) {

            TermsLog.d("Terms", "Dialog logic: pre-coppa & age sensitive - taU");
            showDialog = false;
            showAgeGate = false;
            countAgeDown = true;
        } else if (preCoppa &&
                complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED) {

            TermsLog.d("Terms", "Dialog logic: pre-coppa & age gated - tau");
            showDialog = false;
            showAgeGate = false;
            countAgeDown = false;
        } else if (!preCoppa &&
                complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT) {

            TermsLog.d("Terms", "Dialog logic: post-coppa & fully compliant - TaU");
            showDialog = true;
            showAgeGate = false;
            countAgeDown = true;
        } else if (!preCoppa &&
                complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE) {

            TermsLog.d("Terms", "Dialog logic: post-coppa & age sensitive - TAU");
            showDialog = true;
            showAgeGate = true;
            countAgeDown = true;
        } else if (!preCoppa &&
                complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED) {

            TermsLog.d("Terms", "Dialog logic: post-coppa & age gated - TAu");
            showDialog = true;
            showAgeGate = true;
            countAgeDown = false;
        }

        // We now override the possibilities based on server feedback.
        TermsConfig cfg = sharedData.getLastTermsConfig();
        // Overrides apply only when a config is stored. For example, post-COPPA age gated starts
        // with the dialog and the gate on, and a config with ageRequired 0 and requiresTermsAccept
        // false turns both off. Since 0 excludes a positive age and false excludes true, a disable
        // and an enable never both fire for the same flag.
        if (cfg != null) {

            if (cfg.getAgeRequired() != null &&
                    0 == cfg.getAgeRequired() &&
                    showAgeGate) {

                TermsLog.w("Terms", "Dialog logic: Server override - disabled age gate");
                showAgeGate = false;
            }

            if (cfg.getRequiresTermsAccept() != null &&
                    !cfg.getRequiresTermsAccept() &&
                    showDialog) {

                TermsLog.w("Terms", "Dialog logic: Server override - disabled terms acceptance");
                showDialog = false;
            }

            if (cfg.getAgeRequired() != null &&
                    cfg.getAgeRequired() > 0 &&
                    !showAgeGate) {

                TermsLog.w("Terms", "Dialog logic: Server override - enabled age gate");
                showAgeGate = true;
            }

            if (cfg.getRequiresTermsAccept() != null &&
                    cfg.getRequiresTermsAccept() &&
                    !showDialog) {

                TermsLog.w("Terms", "Dialog logic: Server override - enabled terms acceptance");
                showDialog = true;
            }
        }

        // These persisted flags are what isDialogRequiredToBeDisplayed reads, so this method must
        // run before it.
        sharedData.setTermAcceptanceRequired(showDialog);
        sharedData.setAgeGateRequired(showAgeGate);
        sharedData.setCanPassUnderAge(countAgeDown);
        sharedData.saveStoredConfig();
    }

    /**
     * Checks to see if there has been a change in compliance level (for example, the one
     * stored in the shared data does not match the one handed in through the constructor).
     * If there has been, switch it.  Then, evaluate whether a reacceptance is needed.
     */
    private void checkComplianceLevelChange(SharedData sharedData, TermsComplianceLevel newCompliance) {
        // On a first run with no stored level, the current level is simply recorded. An unchanged
        // level does nothing.
        TermsComplianceLevel oldCompliance = sharedData.getPreviousTermsComplianceLevel();

        if (oldCompliance == null) {
            sharedData.setPreviousTermsComplianceLevel(newCompliance);
            sharedData.saveStoredConfig();
        } else if (oldCompliance != newCompliance) {
            TermsLog.w("Terms", "Compliance level change detected!");

            // Is the user below the minimum age?
            int minimumAge = ServerConfig.GLOBAL_MINIMUM_AGE;
            // The minimum age is read before the stored config is cleared below; after that, only
            // the global minimum would remain.
            if (sharedData.getLastTermsConfig() != null && sharedData.getLastTermsConfig().getAgeRequired() != null) {
                minimumAge = sharedData.getLastTermsConfig().getAgeRequired();
            }

            // An unknown accepted age counts as below the minimum. It therefore forces a re-accept
            // on the transitions between age gated and age sensitive.
            boolean belowAge = true;
            Integer ageOfUserOnAcceptance = sharedData.getAgeOfUserOnAccept();
            if (ageOfUserOnAcceptance != null) {
                belowAge = minimumAge > ageOfUserOnAcceptance;
            }

            /**
             * Clear down the termsConfig.  It should not be treated as valid in the face of any
             * compliance level change
             */
            sharedData.setDateLastCheckedDate(null);
            sharedData.setLastTermsConfig(null);
            // The pending flag is reset here so that only the transition rules below can set it.
            sharedData.setReacceptIsPending(false);

            // Moving away from the fully compliant model means the user has to see the dialog again
            if (oldCompliance == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT) {
                sharedData.setReacceptIsPending(true);
                // Besides requiring a re-accept, the stored accepted age is reset to 0.
                sharedData.setAgeOfUserOnAccept(0);
            }

            // Moving from age sensitive to age gated means we need to recheck the user against the
            // minimum age.  If the user is still older than the minimum age, we don't do
            // anything.
            else if (oldCompliance == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE &&
                    newCompliance == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED) {

                // With a minimum of 13, an accepted age of 16 gives belowAge false, so no
                // re-accept is set. An accepted age of 10, or none, sets it.
                if (belowAge) {
                    sharedData.setReacceptIsPending(true);
                }
            }

            // Moving from age gated to age sensitive means we need to recheck the user against
            // the minimum age.  If the user is still older than the minimum age, then it
            // doesn't matter that we downgrade the level.
            else if (oldCompliance == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED &&
                    newCompliance == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE) {

                if (belowAge) {
                    sharedData.setReacceptIsPending(true);
                }
            }

            // A transition into the fully compliant level matches no branch. It clears the config
            // but leaves the re-accept flag false.
            if (sharedData.getReacceptIsPending()) {
                TermsLog.w("Terms", "Compliance level change necessitates a re-display of the dialog");
            }

            sharedData.setPreviousTermsComplianceLevel(newCompliance);
            sharedData.saveStoredConfig();
        }
    }

    private boolean isDialogRequiredToBeDisplayed() {

        boolean isDialogRequired = false;
        // The dialog counts as not required only when both stored flags are explicitly false. A
        // null flag falls through to the acceptance checks.
        if (sharedData.getTermAcceptanceRequired() != null &&
                !sharedData.getTermAcceptanceRequired() &&
                sharedData.getAgeGateRequired() != null &&
                !sharedData.getAgeGateRequired()) {

            TermsLog.d("Terms", "isDialogRequiredToBeDisplayed - populateSharedDataWithDialogLogic " +
                    "determined that it's not required");
        } else if (sharedData.getHasAcceptedOnFirstRun() == null ||
                !sharedData.getHasAcceptedOnFirstRun()) {

            TermsLog.d("Terms", "isDialogRequiredToBeDisplayed - still not accepted on first run");
            // A null first-run flag is treated the same as one not yet accepted.
            isDialogRequired = true;
        } else if (sharedData.getReacceptIsPending() != null &&
                sharedData.getReacceptIsPending()) {
            TermsLog.d("Terms", "isDialogRequiredToBeDisplayed - pending reaccept");

            isDialogRequired = true;
        } else {
            // Is the required age now higher than the user's age when they accepted?
            if (complianceLevel != TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE &&
                    sharedData.getLastTermsConfig() != null &&
                    sharedData.getLastTermsConfig().getAgeRequired() != null &&
                    sharedData.getAgeOfUserOnAccept() != null &&
                    sharedData.getLastTermsConfig().getAgeRequired() > sharedData.getAgeOfUserOnAccept()) {

                // This check is skipped for the age-sensitive level, where evaluateComplianceLevel
                // compares ages instead of showing the dialog. For example, a config requiring 16
                // with a user who accepted at 13 shows the dialog again.
                TermsLog.d("Terms", "isDialogRequiredToBeDisplayed - new age is older than current accept");
                isDialogRequired = true;
            } else {
                TermsLog.d("Terms", "isDialogRequiredToBeDisplayed - not required - inform that we're all good");
            }
        }

        return isDialogRequired;
    }

    /**
     * Callback when the terms config fails to download.
     */
    @Override
    public void termsDownloadFailed(String errorMessage) {
        TermsLog.d("Terms", "Terms config download failed [reason " + errorMessage + "]");

        TermsObservable termsObservable = TermsObservable.getInstance();

        termsObservable.setDownloadWasSuccessful(false);
        // Observers of the singleton TermsObservable learn that the download ended unsuccessfully
        // before the listener is evaluated.
        termsObservable.notifyEvent(TermsObservable.Events.TERMS_DOWNLOAD_FINISHED);

        // A game that waited for its first config is told from the stored data alone.
        configDownloadFailed = true;
        // configDownloadFailed is set first, so informListenerIfDialogRequired stops waiting for a
        // config and decides from the stored data.
        informListenerIfDialogRequired();
        notifyIfRealNameSensitive(sharedData.getLastTermsConfig());
    }

    /**
     * Callback when the terms config download is successful.
     */
    @Override
    public void termsDownloaded(TermsConfig termsConfig) {
        TermsLog.d("Terms", "Terms config downloaded [termsConfig " + termsConfig + "]");

        // The activity could have changed the stored config while the download was going on,
        // so reload it before populating.
        sharedData.loadStoredConfig();

        // Store any attributes that can be picked up in the terms.
        if (termsConfig.getRequiresReaccept() != null) {
            // The server's re-accept flag replaces the stored one only when the server sends it.
            sharedData.setReacceptIsPending(termsConfig.getRequiresReaccept());
        }

        if (termsConfig.getCountryCode() != null) {
            sharedData.setCountryCode(termsConfig.getCountryCode());
        }

        // Stamping the check date restarts the fourteen-day cache window for later constructions.
        sharedData.setDateLastCheckedDate(new Date());
        sharedData.setLastTermsConfig(termsConfig);

        /**
         * Because we're loading in a set of changes to the config races can happen with what the
         * dialog logic has set.  Will have to repopulate the dialog logic here as a sanity
         * measure.
         */
        populateDialogLogic(sharedData);
        sharedData.saveStoredConfig();

        TermsObservable termsObservable = TermsObservable.getInstance();

        termsObservable.setDownloadWasSuccessful(true);
        termsObservable.notifyEvent(TermsObservable.Events.TERMS_DOWNLOAD_FINISHED);

        // This runs after the new config is stored, so the listener's outcome uses the downloaded
        // minimum age and the recomputed flags.
        informListenerIfDialogRequired();
        notifyIfRealNameSensitive(termsConfig);
    }

    private void notifyIfRealNameSensitive(TermsConfig termsConfig) {
        if (realNameSensitivity.isUserInACountryThatIsRealNameSensitive(termsConfig)) {
            notifyCountryIsRealNameSensitive();
        }
    }

    private void notifyCountryIsRealNameSensitive() {
        // The listener is fetched now and held strongly by the runnable until it runs. Posting to
        // the main looper makes delivery asynchronous, even when this is called on the main
        // thread.
        final TermsListener listener = listenerRef.get();

        // Deliver the callback on the main thread
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.countryIsRealNameSensitive();
                }
            }
        };

        new Handler(activity.getMainLooper()).post(runnable);
    }

    /**
     * Handles the "terms accepted" event and then informs the listener of what needs to do.  The
     * mainline code from the constructor will have determined whether a message needs to be
     * sent out to the listener for this.
     */
    @Override
    public void update(Observable observable, Object event) {
        switch ((TermsActivityObservable.Events) event) {
            case DIALOG_ACCEPT_WAS_PRESSED: {
                // Reloading first applies the fields written below to the latest persisted state
                // rather than to this instance's possibly older copy.
                sharedData.loadStoredConfig();
                // The age is read from the dialog's observable singleton, where it was recorded at
                // acceptance.
                sharedData.setAgeOfUserOnAccept(TermsActivityObservable.getInstance().getAgeOnAcceptance());

                if (sharedData.getLastTermsConfig() != null) {
                    sharedData.setVersionUserAccepted(sharedData.getLastTermsConfig().getVersion());
                } else {
                    // Without a downloaded config, the accepted version is recorded as 0.
                    sharedData.setVersionUserAccepted(0);
                }

                sharedData.setHasAcceptedOnFirstRun(true);
                sharedData.setReacceptIsPending(false);

                sharedData.saveStoredConfig();

                // This delivers the criteria outcome unless one was already sent. For the
                // age-sensitive level it compares the age just stored.
                evaluateComplianceLevel();
            }
            break;

            default: {
                // Any other event from the dialog's observable aborts with an
                // IllegalStateException.
                throw new IllegalStateException("Unknown event while observing TermsActivity");
            }
        }
    }

    /**
     * Allows for a full flush of the cache.
     */
    public void flushCache() {
        // Only the downloaded config and its check date are cleared. Acceptance state, meaning the
        // age, version and first-run flag, is kept.
        TermsLog.i("Terms", "*** Clearing Cache ***");
        sharedData.loadStoredConfig();
        sharedData.setLastTermsConfig(null);
        sharedData.setDateLastCheckedDate(null);
        sharedData.saveStoredConfig();
    }

    /**
     * Passes the dialog's events on to an observer that it holds weakly.
     */
    private static final class WeakObserver implements Observer {
        /**
         * The weak reference lets the TermsImpl be collected while the singleton observable still
         * holds this wrapper.
         */
        private final WeakReference<Observer> observerRef;

        WeakObserver(Observer observer) {
            this.observerRef = new WeakReference<Observer>(observer);
        }

        @Override
        public void update(Observable observable, Object event) {
            // Once the target has been collected, forwarded events are dropped silently.
            Observer observer = observerRef.get();
            if (observer != null) {
                observer.update(observable, event);
            }
        }
    }
}

/*
 * Shows the terms dialog, using layout, view and string resources looked up by name in the stored
 * resource package, and reports acceptance together with the entered age. onCreate loads
 * SharedData, inflates the layout, hides the document buttons named in the "uiConfig" intent
 * extra, wires the buttons and subscribes to TermsObservable. A finished terms download then
 * reloads the stored state and decides again whether the age field shows. Accept checks the age
 * against the stored config and flags, passes it to TermsActivityObservable with
 * DIALOG_ACCEPT_WAS_PRESSED, and closes the activity.
 */
package com.velteno.libterms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.velteno.libterms.TermsUIConfig.TermsUIItem;
import com.velteno.libterms.config.ServerConfig;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.model.TermsConfig;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * The terms dialog: the acceptance text, the document buttons the UI config leaves in, an age field
 * when the stored dialog logic asks for the age gate, and Accept. Views and strings are found by
 * name in the resource package.
 */
public final class TermsActivity extends Activity implements Observer {

    /**
     * This screen's own SharedData, reloaded on every refresh so that values saved elsewhere after
     * a download reach it.
     */
    private SharedData sharedData;
    private String resourcePackageName;
    private EditText ageField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored state must be loaded before the package name is read, because every later
        // resource lookup uses that name.
        sharedData = new SharedData(this);
        sharedData.loadStoredConfig();
        resourcePackageName = sharedData.getResourcePackageNameOrDefault();

        setTitle(getStringByName("velteno_termsDialogTitle"));
        // The layout must be set before findViewByName, which searches the content view. The name
        // must exist in the package, since getIdentifier gives 0 for an unknown name.
        setContentView(getResources().getIdentifier("velteno_terms_activity", "layout", resourcePackageName));
        ageField = (EditText) findViewByName("velteno_ageField");

        // The "uiConfig" extra holds the ordinals of the items the game hides.
        ArrayList<Integer> hiddenItems = getIntent().getIntegerArrayListExtra("uiConfig");
        // A missing extra leaves hiddenItems null, which shows all three buttons.
        setUpDocumentButton("velteno_termsButton", TermsUIItem.TERMS_OF_SERVICE_BUTTON, hiddenItems);
        setUpDocumentButton("velteno_privacyPolicyButton", TermsUIItem.PRIVACY_POLICY_BUTTON, hiddenItems);
        setUpDocumentButton("velteno_eulaButton", TermsUIItem.EULA_BUTTON, hiddenItems);

        findViewByName("velteno_acceptButton").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptPressed();
            }
        });

        // Registered before the first refresh, so a download that finishes in between still
        // triggers a reload.
        TermsObservable.getInstance().addObserver(this);
        refresh();
    }

    @Override
    protected void onDestroy() {
        // Without this, the shared observable would keep holding and notifying a destroyed
        // activity.
        TermsObservable.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    /**
     * A finished download may have changed the stored dialog logic and config.
     */
    @Override
    public void update(Observable observable, Object event) {
        // Other events are ignored. runOnUiThread runs the refresh at once when already on the UI
        // thread and posts it otherwise, since views may only be touched there.
        if (event == TermsObservable.Events.TERMS_DOWNLOAD_FINISHED) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    private void refresh() {
        sharedData.loadStoredConfig();
        // A null flag counts as false, so the age field stays hidden until a stored true says
        // otherwise.
        boolean showAgeGate = sharedData.getAgeGateRequired() != null && sharedData.getAgeGateRequired();
        ageField.setVisibility(showAgeGate ? View.VISIBLE : View.GONE);
    }

    private void setUpDocumentButton(String viewName, final TermsUIItem item, ArrayList<Integer> hiddenItems) {
        View button = findViewByName(viewName);
        // Items are matched by enum ordinal, as TermsUIConfig writes them. A hidden button still
        // gets its listener, but it cannot be pressed while GONE.
        if (hiddenItems != null && hiddenItems.contains(item.ordinal())) {
            button.setVisibility(View.GONE);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(intentForDocument(item));
            }
        });
    }

    private Intent intentForDocument(TermsUIItem item) {
        // Built on each click from the most recently loaded config, so the links follow any
        // refresh.
        TermsTextIntentProvider provider = new TermsTextIntentProvider(sharedData.getLastTermsConfig(), this, resourcePackageName);
        switch (item) {
            case TERMS_OF_SERVICE_BUTTON:
                return provider.intentForTermsOfService();
            case PRIVACY_POLICY_BUTTON:
                return provider.intentForPrivacyPolicy();
            // default covers EULA_BUTTON, the only remaining constant.
            default:
                return provider.intentForEndUserLicenseAgreement();
        }
    }

    /**
     * With the age field shown, the age must be a number, and at least the minimum age unless the
     * level lets an under-age user pass (TermsImpl then reports the criteria as not met). Without
     * it the age is 0.
     */
    private void acceptPressed() {
        // Stays 0 when the age field is hidden, and 0 is then the age reported.
        int age = 0;
        if (ageField.getVisibility() == View.VISIBLE) {
            try {
                // Example: " 16 " gives 16 after trim. An empty field or "abc" throws, shows the
                // invalid-age error and accepts nothing.
                age = Integer.parseInt(ageField.getText().toString().trim());
            } catch (NumberFormatException e) {
                ageField.setError(getStringByName("velteno_ageInvalidError"));
                return;
            }

            boolean canPassUnderAge = sharedData.getCanPassUnderAge() != null && sharedData.getCanPassUnderAge();
            // Example: with a minimum of 13, an entry of "12" shows the too-young error. If
            // canPassUnderAge is stored true, 12 is accepted and reported instead.
            if (age < getMinimumAge() && !canPassUnderAge) {
                ageField.setError(getStringByName("velteno_ageTooYoungError"));
                return;
            }
        }

        // The age is set before the event is sent, so handlers of DIALOG_ACCEPT_WAS_PRESSED can
        // read it. The activity closes only after notifying.
        TermsActivityObservable observable = TermsActivityObservable.getInstance();
        observable.setAgeOnAcceptance(age);
        observable.notifyEvent(TermsActivityObservable.Events.DIALOG_ACCEPT_WAS_PRESSED);
        finish();
    }

    /**
     * The downloaded config's ageRequired takes precedence. With no config, or no value in it,
     * ServerConfig.GLOBAL_MINIMUM_AGE applies.
     */
    private int getMinimumAge() {
        TermsConfig config = sharedData.getLastTermsConfig();
        if (config != null && config.getAgeRequired() != null) {
            return config.getAgeRequired();
        }
        return ServerConfig.GLOBAL_MINIMUM_AGE;
    }

    private View findViewByName(String name) {
        return findViewById(getResources().getIdentifier(name, "id", resourcePackageName));
    }

    /**
     * getString throws Resources.NotFoundException when the name is absent, because getIdentifier
     * then returns 0.
     */
    private String getStringByName(String name) {
        return getString(getResources().getIdentifier(name, "string", resourcePackageName));
    }
}

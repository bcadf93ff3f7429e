/*
 * Sets up a full-screen game activity that runs the terms check, shows offer bubbles in the
 * top-right corner and acts as the terms listener. onCreate builds both SDK objects. The terms
 * callbacks only log, except the pending-dialog one, which starts the terms dialog activity. The
 * activity's lifecycle calls are handed on to the offer session, which needs them for its GUI and
 * telemetry.
 */
package com.velteno.example;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.velteno.liboffers.OfferSession;
import com.velteno.libterms.Terms;
import com.velteno.libterms.TermsImpl;
import com.velteno.libterms.TermsListener;
import com.velteno.libterms.TermsUIConfig;

/**
 * A game screen using both SDKs as a game would: the terms check on start, and offer bubbles
 * drawn over the game.
 */
public class ExampleActivity extends Activity implements TermsListener {
    private static final String TAG = "ExampleGame";
    private static final String OFFERS_THEME = "bubbles";

    private Terms terms;
    private OfferSession offerSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen with no title bar, as a game's screen is: the offers are laid out on the whole screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(new FrameLayout(this));

        // The activity is both the context and the listener, so terms callbacks arrive on this
        // object's methods below.
        terms = new TermsImpl(this, this, false, Terms.TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED,
                new TermsUIConfig(), null);

        offerSession = new OfferSession(this, OfferSession.StoreType.STORE_TYPE_GOOGLE_PLAY);
        // When the offer data is not cached yet, the config passed on to the GUI here is null,
        // since it exists only once the data has been read or downloaded.
        offerSession.activateUIOverActivity(this, OFFERS_THEME, OfferSession.OffersCorner.OFFERS_CORNER_TOP_RIGHT);
    }

    @Override
    public void ageVerificationPendingDialogDisplay() {
        Log.i(TAG, "Terms: dialog pending, showing it");
        // Posted: the listener can be told while TermsImpl is still being constructed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                startActivity(terms.intentForTermsDialogActivity());
            }
        });
    }

    @Override
    public void ageVerificationCriteriaMet() {
        Log.i(TAG, "Terms: age verification criteria met");
    }

    @Override
    public void ageVerificationCriteriaNotMet() {
        Log.i(TAG, "Terms: age verification criteria not met");
    }

    @Override
    public void countryIsRealNameSensitive() {
        Log.i(TAG, "Terms: country is real-name sensitive");
    }

    @Override
    protected void onPause() {
        // The session is paused before super.onPause and resumed after super.onResume, so its GUI
        // stops within the activity's active span and held-back telemetry is flushed when the game
        // pauses.
        offerSession.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        offerSession.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        offerSession.onSaveInstanceState(this, outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        offerSession.onRestoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        offerSession.onConfigurationChanged(this, newConfig);
    }
}

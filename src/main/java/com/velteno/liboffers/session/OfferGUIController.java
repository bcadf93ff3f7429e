/*
 * Sits between a weakly held session and at most one offer GUI, passing lifecycle, data-change and
 * timing calls down to the GUI and the GUI's queries back up to the session.
 * activateUIOverActivity builds and starts the GUI only when none exists. It passes this object to
 * the GUI as its session, so every GUI query goes through the forwarding methods below. The GUI
 * reference is the shared state: it becomes null when creation fails or when the GUI reports that
 * deactivation finished, and every call that uses it checks for null except deactivateUI. Frame
 * interval and update method are remembered here so a GUI created later starts with the latest
 * values.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.OfferGuiImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGui;
import com.velteno.liboffers.partnerapi.OfferGuiDeactivateListener;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class OfferGUIController implements OfferGuiDeactivateListener, OfferGuiSession {
    private static final String LOG_TAG = "OfferGUIController";

    /**
     * Non-null from a successful activation until deactivateUIComplete runs, including during the
     * deactivation transition.
     */
    private OfferGui offerGUI;
    private OfferSession.OffersFrameInterval frameInterval;
    private OfferSession.OffersUpdateMethod updateMethod;

    /**
     * Weak, so this controller does not keep the session alive; once it is collected, the session
     * queries return false, 0 or null and the offer actions do nothing.
     */
    private final WeakReference<OfferGuiSession> sessionHandler;
    private WeakReference<OfferGUIControllerDelegate> delegate = new WeakReference<>(null);

    /**
     * Starts with the low frame interval and the timer update method until set otherwise.
     */
    public OfferGUIController(OfferGuiSession sessionHandler) {
        this.sessionHandler = new WeakReference<>(sessionHandler);
        this.frameInterval = OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
        this.updateMethod = OfferSession.OffersUpdateMethod.TIMER;
    }

    public void activateUIOverActivity(
            Activity activity,
            OfferConfig config,
            String themeName,
            OfferSession.OffersCorner corner,
            OfferGUIControllerDelegate delegate,
            OfferGuiTelemetryHandler telemetryHandler) {

        // Replaced on every call, even when a GUI already exists and the rest of the call is
        // skipped.
        this.delegate = new WeakReference<>(delegate);

       	// A call made while a GUI is still running or still deactivating is ignored, so a new one
       	// can only be built after deactivateUIComplete.
       	if (offerGUI == null) {
     		try {
     			offerGUI = new OfferGuiImpl(activity.getApplicationContext());
     			// Initialisation comes first, then the stored update method, then drawing with the
     			// stored frame interval, so the GUI has both values before it starts drawing.
     			offerGUI.initialise(config, themeName, this, telemetryHandler);
                offerGUI.setUpdateMethod(this.updateMethod);
                offerGUI.startDrawingOverActivity(activity, corner, this.frameInterval);
     		} catch (Throwable e) {
     		    OffersLog.e(LOG_TAG, "Failed to create Offers GUI: " + e);
     			offerGUI = null;
     		}
      	}
    }

    /**
     * Requires an active GUI, since offerGUI is dereferenced without a check; the reference is
     * only cleared later, when the GUI calls deactivateUIComplete on this listener.
     */
    public void deactivateUI(boolean instantly) {
        offerGUI.deactivateUiWithListener(this, instantly);
    }

    public void deactivateUIComplete() {
        OffersLog.d(LOG_TAG, "GUI deactivation transition complete");
        this.offerGUI = null;
    }

    public boolean isUIActive() {
        return this.offerGUI != null;
    }

    public OfferSession.OffersFrameInterval frameInterval() {
        return frameInterval;
    }

    public void setFrameInterval(OfferSession.OffersFrameInterval interval) {
        // Forwarded at once if a GUI is running, and also kept for the next activation.
        if (offerGUI != null) {
            offerGUI.setFrameInterval(interval);
        }
        this.frameInterval = interval;
    }

    public OfferSession.OffersUpdateMethod updateMethod() {
        return updateMethod;
    }

    public void setUpdateMethod(OfferSession.OffersUpdateMethod method) {
        if (offerGUI != null) {
            offerGUI.setUpdateMethod(method);
        }
        // Stored even without a GUI; the next activation hands it on.
        this.updateMethod = method;
    }

    public void offerDataUpdatedWithConfig(OfferConfig offerConfig) {
        if (offerGUI != null) {
            offerGUI.offerDataUpdatedWithConfig(offerConfig);
        }
    }

    public void offerImageDataUpdated() {
        if (offerGUI != null) {
            offerGUI.offerImageDataUpdated();
        }
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        OffersLog.d("Offers", "onConfigurationChanged");
        if (offerGUI != null) {
            offerGUI.onConfigurationChanged(activity, newConfig);
        }
    }

    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
        OffersLog.d("Offers", "onSaveInstanceState");
        if (offerGUI != null) {
            // The key is written only while a GUI exists, so a saved bundle lacks it when the UI
            // was off.
            outState.putBoolean("offerUIWasActive", true);
            offerGUI.onSaveInstanceState(activity, outState);
        }
    }

    public void onPause() {
        if (offerGUI != null) {
            offerGUI.onPause();
        }
    }

    public void onResume() {
        if (offerGUI != null) {
            offerGUI.onResume();
        }
    }

	public boolean offerDataAvailable() {
        final OfferGuiSession sh = this.sessionHandler.get();
	    return sh != null && sh.offerDataAvailable();
	}

	public int remainingNewOffersToDisplay() {
        final OfferGuiSession sh = this.sessionHandler.get();
	    return sh != null ? sh.remainingNewOffersToDisplay() : 0;
    }

    public boolean hasOfferBeenDisplayed(String offerId) {
        final OfferGuiSession sh = this.sessionHandler.get();
        return sh != null && sh.hasOfferBeenDisplayed(offerId);
    }

    /**
     * Returns null when the session has been collected, so the GUI gets no offer in that case.
     */
    public Offer nextOfferDataFromListUsingFilter(ArrayList<String> offersOnScreenIds) {
        final OfferGuiSession sh = this.sessionHandler.get();
        return sh != null ? sh.nextOfferDataFromListUsingFilter(offersOnScreenIds) : null;
    }

    public boolean areOffersWithCountReadyInOrder(Integer count, ArrayList<String> offersOnScreenIds) {
        final OfferGuiSession sh = this.sessionHandler.get();
        return sh != null && sh.areOffersWithCountReadyInOrder(count, offersOnScreenIds);
    }

    public OfferConfig getOfferConfig() {
        final OfferGuiSession sh = this.sessionHandler.get();
        return sh != null ? sh.getOfferConfig() : null;
    }

	/**
	 * Dropped silently if the session has been collected; the same holds for
	 * offerWasReleasedWithData.
	 */
	public void activateOfferWithData(
	        Offer offer,
	        HashMap<String, Object> customData) {

        final OfferGuiSession sh = this.sessionHandler.get();
	    if (sh != null) {
	        sh.activateOfferWithData(offer, customData);
	    }
	}

	public void offerWasReleasedWithData(
	        final Offer offer,
	        HashMap<String, Object> customData) {

        final OfferGuiSession sh = this.sessionHandler.get();
	    if (sh != null) {
	        sh.offerWasReleasedWithData(offer, customData);
	    }
  	}
}

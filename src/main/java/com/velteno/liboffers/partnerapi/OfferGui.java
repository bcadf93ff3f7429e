/*
 * Contract between the session's GUI controller and the offers GUI. initialise hands over the
 * config, the theme identifier, the OfferGuiSession the GUI takes offers from and the telemetry
 * handler it reports to. The other methods pass on the host activity's lifecycle and configuration
 * changes, display settings and data updates. deactivateUiWithListener reports completion through
 * an OfferGuiDeactivateListener.
 */
package com.velteno.liboffers.partnerapi;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.OfferConfig;

/**
 * The offers GUI as the session's GUI controller drives it.
 */
public interface OfferGui {
    void initialise(OfferConfig config, String themeIdentifier, OfferGuiSession offerGuiSession, OfferGuiTelemetryHandler telemetryHandler);

    void startDrawingOverActivity(Activity activity, OfferSession.OffersCorner corner, OfferSession.OffersFrameInterval frameInterval);

    void deactivateUiWithListener(OfferGuiDeactivateListener listener, boolean force);

    void setFrameInterval(OfferSession.OffersFrameInterval frameInterval);

    void setUpdateMethod(OfferSession.OffersUpdateMethod updateMethod);

    void offerDataUpdatedWithConfig(OfferConfig config);

    void offerImageDataUpdated();

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    void onSaveInstanceState(Activity activity, Bundle savedInstanceState);

    void onPause();

    void onResume();
}

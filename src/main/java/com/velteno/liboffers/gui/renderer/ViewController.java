package com.velteno.liboffers.gui.renderer;

import com.velteno.liboffers.OfferSession;

/**
 * A view controller runs the update loop for its content and hands the activity's lifecycle on to
 * its view.
 */
public interface ViewController {

	void setFrameInterval(OfferSession.OffersFrameInterval _frameInterval);

	void setUpdateMethod(OfferSession.OffersUpdateMethod _updateMethod);

	void setPaused(boolean _pause);

	void onPause();

	void onResume();
}

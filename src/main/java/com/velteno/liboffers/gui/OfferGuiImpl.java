/*
 * Drives the offer bubbles drawn over an activity. It reads limits and scale factors from an
 * OfferConfig, finds or creates an OpenGL bubble view controller in the activity's window, and
 * decides when each offer is released as an auto-release or corner-tap bubble. Offer data comes
 * from an OfferGuiSession held only through a weak reference, so every session query reads as
 * false, zero or null once that session is collected. Local broadcasts for next-offer, activate,
 * close and badge events come in through an inner receiver and lead back to
 * determineIfAnyOffersShouldBeDisplayed, often after a Handler delay. Each release is appended to
 * offersReleaseList, which sets the timing of later releases and filters out offers already
 * released.
 */
package com.velteno.liboffers.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewController;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewControllerOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.opengl.BubbleViewOpenGLImpl;
import com.velteno.liboffers.gui.renderer.ViewController;
import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.gui.theme.Theme;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGui;
import com.velteno.liboffers.partnerapi.OfferGuiDeactivateListener;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the partner-facing OfferGui and also as the view controller's delegate, which
 * startDrawingOverActivity sets on every start.
 */
public class OfferGuiImpl implements ViewControllerDelegate, OfferGui {


	private static final String LOG_TAG = "OffersGUI";

	/**
	 * On-screen bubble limit, used only when no OfferConfig is set.
	 */
	private static final int DEFAULT_MAXIMUM_NUMBER_OF_BUBBLES_TO_DISPLAY = 3;
	/**
	 * Used as the corner-tap count without a config, and also as its lower bound when a config is
	 * set.
	 */
	private static final int DEFAULT_MAXIMUM_NUMBER_OF_BUBBLES_TAP_TO_RELEASE = 1;
	/**
	 * Without a config no auto-release quota exists, so releases go straight to corner taps.
	 */
	private static final int DEFAULT_NUMBER_OF_BUBBLES_TO_AUTO_RELEASE = 0;
	/**
	 * Seconds a corner-tap release waits after the last release of any kind; see
	 * calculateDelayTimeForRelease.
	 */
	private static final double BUBBLE_RELEASE_TIME = 5.0;
	/**
	 * Spacing in seconds between consecutive auto-release bubbles, also used to space a new batch
	 * after the last release.
	 */
	private static final double BUBBLE_AUTORELEASE_TIME = 1.1;
	/**
	 * Added to the first bubble of each auto-release batch, so even with no earlier release that
	 * batch starts 0.5 s out.
	 */
	private static final double BUBBLE_AUTORELEASE_FIRSTBUBBLE_MINIMUM_DELAYTIME = 0.5;

	private OfferConfig offerConfig;
	/**
	 * Set after a corner-tap offer is released and blocks another corner-tap release until
	 * showNextOffer, cleanup or initialise clears it.
	 */
	private boolean cornerBubbleVisible;
	/**
	 * Passed into each bubble's and badge's data, and saved and restored by ordinal.
	 */
	private OfferSession.OffersCorner cornerToDisplayFrom;
	private OfferSession.OffersFrameInterval frameInterval;
	private OfferSession.OffersUpdateMethod updateMethod;
    /**
     * Null until startDrawingOverActivity, and set back to null only when cleanup removes its view
     * from a parent group. It is cast to View and ViewController elsewhere, so the implementation
     * must be both or those casts throw.
     */
    private BubbleViewController offerGUIViewController;
	/**
	 * Base settings copied into every released bubble: filled with defaults, then replaced by the
	 * theme's bubble.xml when that loads.
	 */
	private HashMap<String, Object> offerInitialisationData;
	private OfferGuiTelemetryHandler offerGuiTelemetryHandler;
	/**
	 * Starts as an empty reference so get() returns null rather than failing before initialise.
	 */
	private WeakReference<OfferGuiSession> offerGuiSession = new WeakReference<OfferGuiSession>(null);
	/**
	 * A live referent marks a deactivation in progress, which turns later deactivate calls into
	 * no-ops until it is cleared.
	 */
	private WeakReference<OfferGuiDeactivateListener> deactivationListener = new WeakReference<OfferGuiDeactivateListener>(null);
	/**
	 * Replaced on each start and set to null on deactivation, so this class keeps at most one
	 * registered receiver.
	 */
	private OfferGuiBroadcastReceiver receiver;
	/**
	 * One record per released bubble, keyed offer, timestamp and delay. Records are only appended,
	 * so its size counts every release made by this object.
	 */
	private final List<HashMap<String, Object>> offersReleaseList = new ArrayList<HashMap<String, Object>>();
    /**
     * Used to choose the tablet layout directory and to read the theme's XML file.
     */
    private final Context context;

	public OfferGuiImpl(Context appContext) {
        context = appContext;
	}

    /**
     * Rejects a null session or telemetry handler before any state changes, so a failed call
     * leaves earlier settings in place. The theme is set before setupOfferInitialisationData
     * because that reads bubble.xml from the active theme. Each call resets the corner to
     * bottom-left, the frame interval to low and the update method to timer.
     */
    @Override
    public void initialise(OfferConfig config, String themeIdentifier, OfferGuiSession offerGuiSession, OfferGuiTelemetryHandler telemetryHandler) {
        OffersLog.d(LOG_TAG, "initialise");

        if (offerGuiSession == null) {
            throw new IllegalArgumentException("No GUI session");
        }

        if (telemetryHandler == null) {
            throw new IllegalArgumentException("No telemetry handler");
        }

        ThemeManager.getInstance().setTheme(themeIdentifier);

        // A null config is accepted; each limit helper then falls back to its default.
        this.offerConfig = config;
        this.offerGuiSession = new WeakReference<OfferGuiSession>(offerGuiSession);
        this.offerGuiTelemetryHandler = telemetryHandler;
        this.cornerBubbleVisible = false;
        this.cornerToDisplayFrom = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_LEFT;
        this.frameInterval = OfferSession.OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
        this.updateMethod = OfferSession.OffersUpdateMethod.TIMER;

        setupOfferInitialisationData();
    }

	/**
	 * A null config keeps the previous one but still runs the display check. With a controller
	 * attached, only grey-background flags that are non-null are sent to it.
	 */
	public void offerDataUpdatedWithConfig(OfferConfig config) {
		OffersLog.d(LOG_TAG, "offerConfigUpdated");

		if (config != null) {
			offerConfig = config;

			if (offerGUIViewController != null) {
				HashMap<String, Object> properties = new HashMap<String, Object>(2);

				Boolean greyBackground = offerConfig.getGreyBackground();
				if (greyBackground != null) {
					properties.put("backgroundLayerEnabled", greyBackground);
				}

				Boolean greyBackgroundAfterAutoRelease = offerConfig.getEnableGreyBackgroundAfterAutoRelease();
				if (greyBackgroundAfterAutoRelease != null) {
					properties.put("enableGreyBackgroundAfterAutoRelease", greyBackgroundAfterAutoRelease);
				}

				offerGUIViewController.parseProperties(properties);
			}
		}
		// Runs even when the config was null, so fresh offer data alone can release bubbles.
		determineIfAnyOffersShouldBeDisplayed();
	}

	/**
	 * New image data may make an offer releasable, so the display check runs again.
	 */
	public void offerImageDataUpdated() {
		determineIfAnyOffersShouldBeDisplayed();
	}

	public OfferSession.OffersFrameInterval frameInterval() {
		return frameInterval;
	}

	/**
	 * Stored even with no controller, so the next startDrawingOverActivity applies it.
	 */
	public void setFrameInterval(OfferSession.OffersFrameInterval frameInterval) {
		this.frameInterval = frameInterval;
		if (offerGUIViewController != null) {
			((ViewController) offerGUIViewController).setFrameInterval(frameInterval);
		}
	}

	public OfferSession.OffersUpdateMethod updateMethod() {
        return updateMethod;
    }

    /**
     * Kept for the next start when no controller is attached, as with the frame interval.
     */
    public void setUpdateMethod(OfferSession.OffersUpdateMethod updateMethod) {
        this.updateMethod = updateMethod;
        if (offerGUIViewController != null) {
            ((ViewController) offerGUIViewController).setUpdateMethod(updateMethod);
        }
    }

	/**
	 * Reuses a controller and view declared in the activity's layout when found; otherwise it
	 * creates an OpenGL controller and view and adds them over the whole window. The corner and
	 * frame interval given here replace the stored ones. If the session already has offer data,
	 * the first display check is posted 100 ms later on this thread's looper, after the call
	 * returns.
	 */
	@Override
	public void startDrawingOverActivity(Activity activity, OfferSession.OffersCorner corner,
			OfferSession.OffersFrameInterval frameInterval) {

		OffersLog.d(LOG_TAG, "startDrawingOverActivity");

		// Registered against the application context, not the activity. A receiver from an
		// earlier start is shut down first, so each event is handled once.
		if (receiver != null) {
			receiver.shutdown();
		}
		this.receiver = new OfferGuiBroadcastReceiver(this, activity.getApplication());
		this.cornerToDisplayFrom = corner;
		this.frameInterval = frameInterval;

		DeviceUtils.clearScreenBoundsCache();

		BubbleViewController currentViewController;
		boolean addNewViewController = false;

		// Check to see if we already have an OffersGUIViewController added to the activity
		currentViewController = findOfferGUIViewController(activity);

		if (currentViewController == null) {
			// Otherwise create a new view controller
			currentViewController = createOfferGUIViewControllerInstance(activity);
			addNewViewController = true;
		}

		// The found or new controller replaces any earlier one, whose reference is dropped here.
		offerGUIViewController = currentViewController;

		// Handler and delegate are set on reused controllers too, so callbacks from them reach
		// this instance.
		offerGUIViewController.setTelemetryHandler(offerGuiTelemetryHandler);
		offerGUIViewController.setViewControllerDelegate(this);

		// A view found in the layout is handed to the controller; otherwise the controller builds
		// one from the OpenGL view class.
		BubbleView currentView = findOfferGUIView(activity);
		if (currentView != null) {
			offerGUIViewController
					.onBubbleViewAdded(currentView);
		} else {
			offerGUIViewController
					.addBubbleViewFromClass(BubbleViewOpenGLImpl.class);
		}

		((ViewController) offerGUIViewController).setUpdateMethod(this.updateMethod);
		((ViewController) offerGUIViewController).setFrameInterval(this.frameInterval);

		// Only add the view if we have created it
		if (addNewViewController) {
			addOfferGUIViewToActivity(activity);
		}

		// This visibility is what isUIActive reads afterwards.
		offerGUIViewController.setVisibility(View.VISIBLE);

		// Unlike offerDataUpdatedWithConfig, this map is sent even when empty; with no config an
		// empty map reaches parseProperties.
		HashMap<String, Object> properties = new HashMap<String, Object>(2);

		if (offerConfig != null) {
			Boolean greyBackground = offerConfig.getGreyBackground();
			if (greyBackground != null) {
				properties.put("backgroundLayerEnabled", greyBackground);
			}

			Boolean greyBackgroundAfterAutoRelease = offerConfig
					.getEnableGreyBackgroundAfterAutoRelease();
			if (greyBackgroundAfterAutoRelease != null) {
				properties.put("enableGreyBackgroundAfterAutoRelease",
						greyBackgroundAfterAutoRelease);
			}
		}

		offerGUIViewController.parseProperties(properties);

		// Without offer data nothing is posted here, and a later offerDataUpdatedWithConfig or
		// offerImageDataUpdated call starts the releases.
		if (offerGUISessionOfferDataAvailable()) {
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					determineIfAnyOffersShouldBeDisplayed();
				}
			}, 100);
		}

		OffersLog.d(LOG_TAG, "Finished startDrawingOverActivity");
	}

	/**
	 * No-op before any start or after cleanup has removed the view; resumeDrawing behaves the
	 * same.
	 */
	public void pauseDrawing() {
		OffersLog.d(LOG_TAG, "pauseDrawing");

		if (offerGUIViewController != null) {
			((ViewController) offerGUIViewController).setPaused(true);
		}
	}

	public void resumeDrawing() {
		OffersLog.d(LOG_TAG, "resumeDrawing");

		if (offerGUIViewController != null) {
			((ViewController) offerGUIViewController).setPaused(false);
		}
	}

	/**
	 * While a previous listener is still referenced, the call only logs. The receiver is
	 * unregistered first, so broadcasts cannot trigger releases during teardown. With force the
	 * completion path runs at once; otherwise the controller's cleanup runs and the listener is
	 * told only when onViewControllerCleanupComplete is later called. With force false and no
	 * controller, nothing here reaches that completion path.
	 */
	public void deactivateUiWithListener(OfferGuiDeactivateListener listener,
			boolean force) {

		if (deactivationListener == null || deactivationListener.get() == null) {
			OffersLog.d(LOG_TAG, "deactivateUiWithListener");

			// A null listener gives an empty reference, so it does not block a later call.
			deactivationListener = new WeakReference<OfferGuiDeactivateListener>(
					listener);

			// Setup the listener and close down the view
			if (receiver != null) {
				receiver.shutdown();
				receiver = null;
			}

			if (force) {
				onViewControllerCleanupComplete();
			} else {
				if (offerGUIViewController != null) {
					offerGUIViewController.cleanup();
				}
			}
		} else {
			OffersLog
					.d(LOG_TAG,
							"Offers GUI is already in the process of being deactivated");
		}
	}

	/**
	 * A view in a parent group is removed and the controller reference dropped, so later calls see
	 * no UI. A controller with no parent group is only hidden and kept, so isUIActive returns
	 * false while pauseDrawing and similar calls still reach it.
	 */
	public void onViewControllerCleanupComplete() {

		OffersLog.d(LOG_TAG, "onViewControllerCleanupComplete");

		if (offerGUIViewController != null) {
			// Remove the view from its parent, or hide it if it has no parent group
			ViewParent viewParent = ((View) offerGUIViewController).getParent();
			if (viewParent instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) viewParent;
				group.removeView((View) offerGUIViewController);
				offerGUIViewController = null;
			} else {
				offerGUIViewController.setVisibility(View.GONE);
			}
		}

		// Cleared so the first corner-tap offer after a restart is not refused.
		cornerBubbleVisible = false;

		// Notify the listener we have shutdown
		if (deactivationListener != null) {
			OfferGuiDeactivateListener listener = deactivationListener.get();
			if (listener != null) {
				listener.deactivateUIComplete();
			}
			// Clearing the field is what lets the next deactivateUiWithListener proceed.
			deactivationListener = null;
		}
	}

	public void removeView() {
		// Nothing to do
	}

	/**
	 * Active means a controller exists and is VISIBLE; a hidden controller kept after cleanup
	 * counts as inactive.
	 */
	public boolean isUIActive() {
		boolean active = false;
		if (offerGUIViewController != null) {
			active = (offerGUIViewController.getVisibility() == View.VISIBLE);
		}
		return active;
	}

	/**
	 * Each enum is stored by ordinal, so reordering its constants changes what an existing bundle
	 * restores. All three fields are dereferenced, so they must have been set by initialise.
	 */
	public void onSaveInstanceState(Activity activity, Bundle savedInstanceState) {
		savedInstanceState.putInt("offerUICorner",
				cornerToDisplayFrom.ordinal());
		savedInstanceState.putInt("offerUIFrameInterval",
				frameInterval.ordinal());
        savedInstanceState.putInt("offerUIUpdateMethod", updateMethod.ordinal());
	}

	public void onConfigurationChanged(Activity activity, Configuration newConfig) {
		// Nothing to do
	}

	/**
	 * Reads the ordinals written by onSaveInstanceState; a key missing from the bundle reads as 0,
	 * which picks each enum's first constant.
	 */
	public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
		int cornerOrdinal = savedInstanceState.getInt("offerUICorner");
		int frameIntervalOrdinal = savedInstanceState.getInt("offerUIFrameInterval");
        int updateMethodOrdinal = savedInstanceState.getInt("offerUIUpdateMethod");
		cornerToDisplayFrom = OfferSession.OffersCorner.values()[cornerOrdinal];
		frameInterval = OfferSession.OffersFrameInterval.values()[frameIntervalOrdinal];
        updateMethod = OfferSession.OffersUpdateMethod.values()[updateMethodOrdinal];
	}
	
	/**
	 * Activity lifecycle is forwarded to the renderer only while a controller is attached;
	 * onResume does the same.
	 */
	public void onPause() {

		if (offerGUIViewController != null) {
			((ViewController) offerGUIViewController).onPause();
		}
	}

	public void onResume() {

		if (offerGUIViewController != null) {
			((ViewController) offerGUIViewController).onResume();
		}
	}

	/* Private Methods ---------------------------------------------------------------- */

	private BubbleViewController findOfferGUIViewController(Activity activity) {
        // Looked up by the resource id named "VeltenoBubbleViewController" in the app package.
        // Because Throwable is caught, a view with that id that is not a BubbleViewController
        // gives null rather than an exception.
        BubbleViewController viewController = null;

        try {
            // search for a view controller in the layout
            int viewControllerId = activity.getResources().getIdentifier("VeltenoBubbleViewController", "id", activity.getApplicationContext().getPackageName());  // uses naming convention

            // getIdentifier returns 0 when no such id exists, findViewById then finds nothing, and
            // startDrawingOverActivity creates a new controller.
            viewController = (BubbleViewController) activity.findViewById(
                    viewControllerId);
        } catch (Throwable t) {
            OffersLog.w(LOG_TAG, "Exception occurred whilst checking for ViewController in layout: " + t);
        }

        return viewController;
    }

    /**
     * Built on the application context rather than on the activity.
     */
    private BubbleViewController createOfferGUIViewControllerInstance(Activity activity) {

        return new BubbleViewControllerOpenGLImpl(activity.getApplication());
    }

	private BubbleView findOfferGUIView(Activity activity) {
        BubbleView view = null;

        try {
            // Same naming rule as the controller lookup, using the id "VeltenoBubbleView".
            int viewId = activity.getResources().getIdentifier("VeltenoBubbleView", "id", activity.getApplicationContext().getPackageName());

            // A null result makes startDrawingOverActivity ask the controller to build its own
            // OpenGL view.
            view = (BubbleView) activity.findViewById(viewId);
        } catch (Throwable t) {
            OffersLog.e(LOG_TAG, "Exception occurred whilst checking for View in layout: " + t);
        }

        return view;
    }

	/**
	 * Called only for controllers created here; a controller found in the layout is already
	 * attached.
	 */
	private void addOfferGUIViewToActivity(Activity activity) {
        OffersLog.d(LOG_TAG, "addOfferGUIViewToActivity: " + activity, true, true);
        // The view covers the whole window in both dimensions.
        activity.getWindow().addContentView((View) offerGUIViewController, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

	/**
	 * Caps how many bubbles may be active at once and is checked before each release; 3 without a
	 * config.
	 */
	private int maximumNumberOfOffersToDisplay() {
        return (this.offerConfig != null) ? this.offerConfig.getNumberOfOffers().intValue() : DEFAULT_MAXIMUM_NUMBER_OF_BUBBLES_TO_DISPLAY;
    }

	/**
	 * Example: a config value of 0 gives 1 and a value of 3 gives 3, because the result is never
	 * below 1. showNextOffer releases all but one of these as auto-release bubbles and the last as
	 * the corner-tap bubble.
	 */
	private int numberOfOffersToReleaseFromTheCorner() {
        int numberOfCornerTapOffers = DEFAULT_MAXIMUM_NUMBER_OF_BUBBLES_TAP_TO_RELEASE;

        if (this.offerConfig != null) {
            numberOfCornerTapOffers = this.offerConfig.getNumberOfOffersCornerTap();
        }

        numberOfCornerTapOffers = Math.max(numberOfCornerTapOffers, DEFAULT_MAXIMUM_NUMBER_OF_BUBBLES_TAP_TO_RELEASE);

        return numberOfCornerTapOffers;
    }

	/**
	 * Target size of offersReleaseList before corner-tap releases begin; 0 without a config means
	 * corner taps from the start.
	 */
	private int numberOfOffersToAutoRelease() {
        return (this.offerConfig != null) ? this.offerConfig.getNumberOfOffersAutoReleased().intValue() : DEFAULT_NUMBER_OF_BUBBLES_TO_AUTO_RELEASE;
    }

	/**
	 * Off without a config; when on, each release path first asks the session whether enough
	 * offers are ready in order.
	 */
	private boolean releaseOffersInOrder() {
        return this.offerConfig != null && this.offerConfig.getEnforceOrder();
    }

	/**
	 * Upper bound for the number shown on the badge.
	 */
	private int numberOfNewOffersToDisplay() {
		return offerGUISessionRemainingNewOffersToDisplay();
	}

	/* Scale adjustments for scaling the offers for different displays --- */

	private float sizeScaleFactor() {
        // Both scale factors are 1.0 without a config and go into every bubble's data.
        return (this.offerConfig != null) ? this.offerConfig.getBubbleSizeAdjust().floatValue() : 1.0F;
    }

	private float cornerOffsetScaleFactor() {
        return (this.offerConfig != null) ? this.offerConfig.getCornerPositionAdjust().floatValue() : 1.0F;
    }

	/**
	 * Defaults are built first so bubbles still have settings if loading from the theme throws.
	 */
	private void setupOfferInitialisationData() {
		setupOfferInitialisationDataWithDefaults();
		loadOfferInitialisationData();
	}

	private void setupOfferInitialisationDataWithDefaults() {
		// The theme file replaces this map entirely rather than merging into it, so these values
		// apply only when loading throws.
		HashMap<String, Object> initialisationData = new HashMap<String, Object>(
				26);

		// Assets for the offers
		initialisationData.put("image", "bubble_bg.png");
		initialisationData.put("reflection", "bubble_fg.png");
		initialisationData.put("popSprayImage", "pop_particle.png");
		initialisationData.put("popSplashImage", "pop_splash.png");
		initialisationData
				.put("cornerHighlightImage", "bubble_highlight.png");

		// Properties to define how the bubbles behave
        initialisationData.put("reflectionsEnabled", Boolean.TRUE);
		// The map holds Float values for the sizes and rates and Integer values for
		// cornerPulseIconCount and floatingPopMethod.
		initialisationData.put("size", 128.f);
		initialisationData.put("speed", 30.0f);
		initialisationData.put("rotationRateZ", 4.0f);
		initialisationData.put("releaseSpeed", 1000.0f);
		initialisationData.put("releaseAngle", 45.0f);
		initialisationData.put("iconScale", 0.65f);
		initialisationData.put("cornerPulseIconEnabled", Boolean.TRUE);
		initialisationData.put("cornerPulseIconTimer", 5.0f);
		initialisationData.put("cornerPulseIconCount", 2);
		initialisationData.put("floatingPopMethod", 1);

		initialisationData.put("floatingWobbleXAmplitude", 10.25f);
		initialisationData.put("floatingWobbleXFrequency", 2.25f);
		initialisationData.put("floatingWobbleYAmplitude", 8.75f);
		initialisationData.put("floatingWobbleYFrequency", 4.75f);
		initialisationData.put("collisionToNodeAmplitude", 5.0f);
		initialisationData.put("collisionToNodeFrequency", 50.0f);
		initialisationData.put("floatingSpeedDampen", 0.9f);

        initialisationData.put("floatingAngleChangeEnabled", Boolean.TRUE);
		initialisationData.put("floatingAngleChange", 35.0f);
		initialisationData.put("floatingAngleChangeTime", 1.0f);

		this.offerInitialisationData = initialisationData;
	}
	
	private void loadOfferInitialisationData() {
		try {
			
            String directoryName = "data/layout";
            // Tablets read bubble.xml from data/layout-large, other devices from data/layout.
            if (DeviceUtils.isRunningOnTabletDevice(context)) {
				directoryName = "data/layout-large";
            }

            offerInitialisationData = offerInitialisationDataFromFile("bubble.xml", directoryName);
		} catch (Exception e) {
			// Any failure, including the missing-theme exception below, is logged and the default
			// map is kept.
			OffersLog.e("Offers", "Failed to load initialisation data from theme with error: " + e);
		}
	}

	private HashMap<String, Object> offerInitialisationDataFromFile(String filename,
			String directory) {
		// Depends on the theme set in initialise; the exception thrown here ends in the catch of
		// loadOfferInitialisationData.
		Theme theme = ThemeManager.getInstance().activeTheme();
		if (theme == null) {
			throw new IllegalStateException("Failed to get active bundle when trying to load offer initialisation data");
		}
		return theme.hashMapWithContentsOfXMLFile(filename, context,
				directory);
	}

	/* Event handlers for listening to events from the GUI --------------------- */

	private class OfferGuiBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Action strings this receiver listens for on the local broadcast manager.
		 */
		private final static String EVENT_SHOW_NEXT_OFFER = "shownextoffer";
		private final static String EVENT_ACTIVATE_OFFER = "activateoffer";
		private final static String EVENT_CLOSE_OFFER = "closeoffer";
		private final static String EVENT_SHOW_BADGE_NOTIFICATION = "showbadgenotification";

		private final Context context;
		/**
		 * Events are dispatched only while get() still returns the owner; otherwise they are
		 * dropped.
		 */
		private final WeakReference<OfferGuiImpl> owner;

		/**
		 * Registers itself once for each of the four actions; the single unregisterReceiver call
		 * in shutdown removes all four.
		 */
		public OfferGuiBroadcastReceiver(OfferGuiImpl owner, Context context) {
			this.owner = new WeakReference<OfferGuiImpl>(owner);
			this.context = context;

			// Register for events that we want to monitor
			LocalBroadcastManager.getInstance(this.context).registerReceiver(
					this, new IntentFilter(EVENT_SHOW_NEXT_OFFER));
			LocalBroadcastManager.getInstance(this.context).registerReceiver(
					this, new IntentFilter(EVENT_ACTIVATE_OFFER));
			LocalBroadcastManager.getInstance(this.context).registerReceiver(
					this, new IntentFilter(EVENT_CLOSE_OFFER));
			LocalBroadcastManager.getInstance(this.context).registerReceiver(
					this, new IntentFilter(EVENT_SHOW_BADGE_NOTIFICATION));
		}

		/**
		 * Unknown actions are ignored, and each known action is routed to one handler on the
		 * owner.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			OfferGuiImpl gui = owner.get();
			if (gui != null) {
				if (action.equals(EVENT_SHOW_NEXT_OFFER)) {
					gui.showNextOffer(intent);
				} else if (action.equals(EVENT_ACTIVATE_OFFER)) {
					gui.offerActivated(intent);
				} else if (action.equals(EVENT_CLOSE_OFFER)) {
					gui.offerClosed(intent);
				} else if (action.equals(EVENT_SHOW_BADGE_NOTIFICATION)) {
					gui.showBadgeNotification(intent);
				}
			}
		}

		public void shutdown() {
			// No longer required
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		}
	}

	/**
	 * After an activation the next display check waits 2 s, posted on the thread that received the
	 * broadcast.
	 */
	private void offerActivated(Intent intent) {
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				determineIfAnyOffersShouldBeDisplayed();
			}
		}, 2000);
	}

	/**
	 * After a close the display check waits only 0.5 s.
	 */
	private void offerClosed(Intent intent) {
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				determineIfAnyOffersShouldBeDisplayed();
			}
		}, 500);
	}

	/**
	 * Handles a corner tap: clears the badge, then queues the auto-release bubbles followed by the
	 * corner-tap bubble. Example: a count of 3 with no earlier releases queues auto-release
	 * bubbles at 0.5 s and 1.6 s, and the returned 2.7 s becomes the corner-tap bubble's delay.
	 */
	private void showNextOffer(Intent intent) {
		OffersLog.d(LOG_TAG, "showNextOffer");

		removeBadgeNotification();

		int numberOfBubblesToRelease = numberOfOffersToReleaseFromTheCorner();
        boolean attemptRelease = true;

		// Make sure we actually have some offer data to display before
		// releasing the offer
		if (releaseOffersInOrder()) {
			attemptRelease = offerGUISessionAreOffersAvailableAndReadyInOrderWithCount(numberOfBubblesToRelease);
		}

		if (attemptRelease) {
			// Cleared before releasing so the new corner-tap bubble is allowed even if one was
			// shown before.
			cornerBubbleVisible = false;

			double delayTime = 0.0;
			// The tapped bubble counts as one, so a count of 1 releases only the corner-tap
			// bubble, with no delay.
			int autoReleaseCount = numberOfBubblesToRelease - 1;
			if (autoReleaseCount > 0) {
				delayTime = attemptReleaseOfAutoReleaseOffers(autoReleaseCount);
			}

			attemptReleaseOfCornerTapOfferAfterDelay(delayTime);
		}
	}

	/**
	 * The offer id arrives as the offerid extra.
	 */
	private void showBadgeNotification(Intent intent) {
		String offerId = intent.getStringExtra("offerid");
		updateBadgeNotificationForOffer(offerId);
	}

	/* Calculating Offer Display params ------------------------------------- */

	private double calculateDelayTimeForRelease(double releaseTime) {
		// Returns how long to wait so the next release starts releaseTime seconds after the last
		// one began, where the last one began at its timestamp plus its delay. Example: last delay
		// 1.6 s recorded 2.0 s ago with releaseTime 5.0 gives 1.6 + 5.0 - 2.0 = 4.6 s; once 6.6 s
		// have passed it gives 0. With no records it returns 0.
		double delayTime = 0.0;

		if (offersReleaseList.size() > 0) {
			HashMap<String, Object> lastOfferReleased = offersReleaseList
					.get(offersReleaseList.size() - 1);

			if (lastOfferReleased != null) {
                Date lastReleaseTimeStamp = (Date) lastOfferReleased
						.get("timestamp");
                double lastReleaseDelayTime = (Double) lastOfferReleased
						.get("delay");

                Date newTimeStamp = new Date();
                double timeSinceLastReleaseSecs = (newTimeStamp.getTime() - lastReleaseTimeStamp.getTime()) / 1000.0;

				OffersLog.d(LOG_TAG, "Time since last release: "
						+ timeSinceLastReleaseSecs);

				if (timeSinceLastReleaseSecs > (lastReleaseDelayTime + releaseTime)) {
					delayTime = 0.0;
				} else {
					delayTime = lastReleaseDelayTime + releaseTime
							- timeSinceLastReleaseSecs;
				}
			}
		}

		return delayTime;
	}

	private void determineIfAnyOffersShouldBeDisplayed() {

		// Central release decision, reached from broadcasts, config and image updates and delayed
		// posts. While fewer bubbles are active than the maximum, it first fills the auto-release
		// quota counted against offersReleaseList and only then releases corner-tap bubbles spaced
		// by the release time. Any throwable is logged and not rethrown, so the posted callbacks
		// that call it do not propagate it.
		OffersLog.d(LOG_TAG, "determineIfAnyOffersShouldBeDisplayed");

		// Returns early before any start and after cleanup has removed the view.
		if (offerGUIViewController == null) {
			OffersLog.d(LOG_TAG, "No view controller setup when trying to determine if any bubbles should be displayed");
			return;
		}

		try {
			// Check the type of offers already displayed and what additional
			// offers should be displayed
			int numberOfOffersActive = offerGUIViewController.numberOfBubblesActive();
			if (numberOfOffersActive < maximumNumberOfOffersToDisplay()) {

				// Determine if we need any more auto-release offers
                int numberOfOffersToAutoReleaseRemaining = numberOfOffersToAutoRelease() - offersReleaseList.size();

				if (numberOfOffersToAutoReleaseRemaining > 0) {

                    boolean readyToRelease = true;
					if (releaseOffersInOrder()) {
						readyToRelease = offerGUISessionAreOffersAvailableAndReadyInOrderWithCount(numberOfOffersToAutoReleaseRemaining);
					}

					if (readyToRelease) {
						int releasesQueuedBefore = offersReleaseList.size();
						attemptReleaseOfAutoReleaseOffers(numberOfOffersToAutoReleaseRemaining);

						// Runs again on a later pass of the message loop when this pass queued
						// releases: with them in offersReleaseList the remaining auto-release count
						// drops, and once it is zero or below a pass takes the corner-tap branch. A
						// pass that queued none waits for offerImageDataUpdated to run it again.
						if (offersReleaseList.size() > releasesQueuedBefore) {
							Handler h = new Handler();
							h.post(new Runnable() {
								@Override
								public void run() {
									determineIfAnyOffersShouldBeDisplayed();
								}
							});
						}

					}
				} else {
					// Make sure we actually have an offer to display before
					// releasing the offer
                    boolean readyToRelease = true;
					if (releaseOffersInOrder()) {
						// Only one corner-tap bubble is tried per pass, and
						// canReleaseOfferAsCornerTap still refuses it while cornerBubbleVisible is
						// set.
						readyToRelease = offerGUISessionAreOffersAvailableAndReadyInOrderWithCount(1);
					}

					if (readyToRelease) {
						// Determine the correct time to wait before dropping the
						// next corner offer
						double delayTime = calculateDelayTimeForRelease(BUBBLE_RELEASE_TIME);

						attemptReleaseOfCornerTapOfferAfterDelay(delayTime);
					}
				}
			} else {
				OffersLog.d(LOG_TAG, "Max number of offers to display reached");
            }
		} catch (Throwable t) {
			OffersLog.e(LOG_TAG, "Exception occurred when trying to determine the next offers to show: " + t);
		}
	}

	/**
	 * Queues the given number of auto-release bubbles spaced BUBBLE_AUTORELEASE_TIME apart, the
	 * first at least 0.5 s out and later still after a recent release. It returns the delay one
	 * step past the last, which showNextOffer uses for its corner-tap bubble. Each slot moves the
	 * delay on even when its release is refused.
	 */
	private double attemptReleaseOfAutoReleaseOffers(
			int numberOfLeftToAutorelease) {

        double delayTime = BUBBLE_AUTORELEASE_FIRSTBUBBLE_MINIMUM_DELAYTIME
				+ calculateDelayTimeForRelease(BUBBLE_AUTORELEASE_TIME);

		for (int i = 0; i < numberOfLeftToAutorelease; i++) {
			attemptReleaseOfAutoReleasedOfferAfterDelay(delayTime);
            delayTime = delayTime + BUBBLE_AUTORELEASE_TIME;
		}

		return delayTime;
	}

	/**
	 * Auto-release bubbles skip the corner-visible check, so they can be released while a
	 * corner-tap bubble is showing.
	 */
	private void attemptReleaseOfAutoReleasedOfferAfterDelay(double timeDelay) {
		OffersLog.d(LOG_TAG,
				"Attempting to release auto-release offer with " + timeDelay
						+ " seconds delay");
		if (canReleaseOfferAsCornerTap(false)) {
			releaseNextOfferAsCornerTap(false, timeDelay);
		} else {
			OffersLog.d(LOG_TAG, "Unable to release auto-release offer yet");
		}
	}

	/**
	 * Corner-tap counterpart, refused while a corner-tap bubble is already flagged as visible.
	 */
	private void attemptReleaseOfCornerTapOfferAfterDelay(double timeDelay) {
		OffersLog.d(LOG_TAG,
				"Attempting to release corner tap offer with " + timeDelay
						+ " seconds delay");
		if (canReleaseOfferAsCornerTap(true)) {
			releaseNextOfferAsCornerTap(true, timeDelay);
		} else {
			OffersLog.d(LOG_TAG, "Unable to release corner tap offer yet");
		}
	}

	/**
	 * Requires a free slot below the display maximum and offer data in the session, and for corner
	 * taps also that no corner-tap bubble is flagged visible.
	 */
	private boolean canReleaseOfferAsCornerTap(boolean cornerTap) {
		// Check there are enough offer slots free to support the
		// requested state of the offer
		boolean canDisplayOffer = false;

        int numberOfOffersOnScreen = offerGUIViewController.numberOfBubblesActive();
        if (numberOfOffersOnScreen < maximumNumberOfOffersToDisplay()) {

			// Check we have an offer ready to be added
			if (offerGUISessionOfferDataAvailable()) {

				if (!cornerTap) {
                    // don't need to check corner bubble visible status
                    canDisplayOffer = true;
                } else if (!cornerBubbleVisible) {
                    // check we don't already have a corner tap offer on show
                    canDisplayOffer = true;
                } else {
					OffersLog.d(LOG_TAG, "Corner offer already visible when trying to release another corner tap offer");
				}
			} else {
				OffersLog.d(LOG_TAG, "No more offers to display when trying to release");
			}
		} else {
			OffersLog.d(LOG_TAG, "Max number of offers to display reached when trying to release");
		}

		return canDisplayOffer;
	}

	/**
	 * Takes the session's next offer not yet in offersReleaseList and hands it to the controller.
	 * Only when that succeeds is it recorded with the current time and delay, and for corner taps
	 * cornerBubbleVisible is set. The timestamp is the time of this call, not when the bubble
	 * appears after its delay, which is why calculateDelayTimeForRelease adds the delay back.
	 */
	private void releaseNextOfferAsCornerTap(boolean cornerTap, double delayTime) {
		OffersLog.d(LOG_TAG, "Releasing offer: [" + cornerTap + "][" + delayTime + "]");

        // Get the next offer from the list that we haven't released yet...
        ArrayList<String> offersReleased = buildOffersReleasedFilterArray();

		Offer serverOfferData = offerGUISessionNextOfferDataFromListUsingFilter(offersReleased);

		if (serverOfferData != null) {
			// An offer whose bubble could not be built is not recorded as released.
			if (!releaseOffer(serverOfferData, delayTime, cornerTap)) {
				return;
			}

			Date timestamp = new Date();
			HashMap<String, Object> data = new HashMap<String, Object>(3);
			data.put("offer", serverOfferData);
			data.put("timestamp", timestamp);
			data.put("delay", delayTime);
			offersReleaseList.add(data);

			if (cornerTap) {
                cornerBubbleVisible = true;
            }
		} else {
			OffersLog.d(LOG_TAG, "Offer data available but no offer ready for release");
		}
	}

	/**
	 * Collects the id of every released offer as a string for the session's filter; records
	 * without an offer are skipped.
	 */
	private ArrayList<String> buildOffersReleasedFilterArray() {
        ArrayList<String> offersReleased = new ArrayList<String>(offersReleaseList.size());
		for (HashMap<String, Object> releaseRecord : offersReleaseList) {
			Offer offer = (Offer) releaseRecord.get("offer");
			if (offer != null) {
                offersReleased.add(offer.getId().toString());
            }
		}
		return offersReleased;
	}

	/**
	 * Builds this bubble's data from a copy of offerInitialisationData, so the keys added here
	 * stay out of the shared map, then asks the controller to show it. Any throwable, including
	 * one from a missing controller, gives false and nothing is recorded.
	 */
	private boolean releaseOffer(Offer offerData, double delayTime, boolean cornerTapOffer) {
		try {
			OffersLog.d(LOG_TAG, "releaseOffer");

			// Initialise based on the default process initialisation data
			HashMap<String, Object> initData = new HashMap<String, Object>(
					offerInitialisationData);

			// Special offer parameters
			if (cornerTapOffer) {
                // Set only for corner-tap bubbles; auto-release bubbles carry no tapToRelease key.
                initData.put("tapToRelease", cornerTapOffer);
            }

			initData.put("introDelayTime", delayTime);
			initData.put("corner", cornerToDisplayFrom);
			initData.put("sizeScaleFactor", sizeScaleFactor());
			initData.put("cornerOffsetScaleFactor", cornerOffsetScaleFactor());

			// Configuration for the offer interaction
			initData.put("guiSession", offerGuiSession.get());
			
			initData.put("telemetryHandler", offerGuiTelemetryHandler);

			offerGUIViewController.updateBubbleViewForOffer(offerData, initData);
			return true;

		} catch (Throwable t) {
			OffersLog.d(LOG_TAG, "Error when trying to release the next offer: "
					+ t);
			return false;
		}
	}

	/* Badge notification --------------------------------------------------- */

	private void removeBadgeNotification() {
		// Dereferences the controller directly, so a start must have run and not been cleaned up.
		offerGUIViewController.removeBadgeNotification();
	}

	/**
	 * The badge shows how many offers a tap could bring: free slots plus one, capped by the new
	 * offers remaining. Example: a maximum of 3 with 2 active gives 2, and only 1 new offer left
	 * lowers it to 1. No badge is shown for 0 or less, or when this offer has already been
	 * displayed.
	 */
	private void updateBadgeNotificationForOffer(String offerId) {
		int numberOfActiveBubbles = offerGUIViewController.numberOfBubblesActive();
        int numberOfOffers = (maximumNumberOfOffersToDisplay() - numberOfActiveBubbles + 1);
        
        if (numberOfNewOffersToDisplay() < numberOfOffers) {
            numberOfOffers = numberOfNewOffersToDisplay();
        }

		if (numberOfOffers > 0) {
			boolean hasOfferBeenSeen = offerGUISessionHasOfferBeenDisplayed(offerId);

			if (!hasOfferBeenSeen) {
				HashMap<String, Object> data = new HashMap<String, Object>(2);
				data.put("identifier", "update");
				data.put("corner", cornerToDisplayFrom);
				data.put("text", Integer.toString(numberOfOffers));
				offerGUIViewController.updateBadgeNotification(data);
			}
		}
	}

    /* Callbacks */

	private boolean offerGUISessionHasOfferBeenDisplayed(String offerIdentifier) {
		// Each session helper reads the weak reference once; a collected session reads as not
		// displayed, zero remaining, no next offer, no data or not ready.
		OfferGuiSession offerGUISession = offerGuiSession.get();

		return offerGUISession != null && offerGUISession.hasOfferBeenDisplayed(offerIdentifier);
	}

	private int offerGUISessionRemainingNewOffersToDisplay() {
		OfferGuiSession offerGUISession = offerGuiSession.get();

		return (offerGUISession != null) ? offerGUISession.remainingNewOffersToDisplay() : 0;
	}

	private Offer offerGUISessionNextOfferDataFromListUsingFilter(ArrayList<String> filterList) {
		OfferGuiSession offerGUISession = offerGuiSession.get();

		return (offerGUISession != null) ? offerGUISession.nextOfferDataFromListUsingFilter(filterList) : null;
	}

	private boolean offerGUISessionOfferDataAvailable() {
		OfferGuiSession offerGUISession = offerGuiSession.get();

		return (offerGUISession != null && offerGUISession.offerDataAvailable());
	}

	private boolean offerGUISessionAreOffersAvailableAndReadyInOrderWithCount(int count) {

        // The ids already released go along with the count, so the session judges readiness
        // against what has been released.
        ArrayList<String> filterList = buildOffersReleasedFilterArray();
		OfferGuiSession offerGUISession = offerGuiSession.get();

		return (offerGUISession != null && offerGUISession.areOffersWithCountReadyInOrder(count, filterList));
	}

}

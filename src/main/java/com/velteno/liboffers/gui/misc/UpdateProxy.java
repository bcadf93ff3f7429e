package com.velteno.liboffers.gui.misc;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;

import java.lang.ref.WeakReference;

/**
 * Runs the update loop on the main looper: with TIMER a tick every frame interval (in 60 Hz
 * frames), with LINKED_TO_DRAW on every frame interval'th Choreographer frame. Updating starts on
 * construction.
 */
public class UpdateProxy implements Choreographer.FrameCallback {

	private static final double SIXTY_FPS = 60.0;

	private final WeakReference<UpdateProxyDelegate> delegate;
	private final Handler handler;
	private final Runnable tick;
	private OfferSession.OffersUpdateMethod updateMethod;
	private OfferSession.OffersFrameInterval frameInterval;
	private boolean updating;
	private int frameCount;

	public UpdateProxy(UpdateProxyDelegate _delegate, OfferSession.OffersUpdateMethod _updateMethod, OfferSession.OffersFrameInterval _frameInterval) {
		this.delegate = new WeakReference<UpdateProxyDelegate>(_delegate);
		this.updateMethod = _updateMethod;
		this.handler = new Handler(Looper.getMainLooper());
		this.tick = new Runnable() {
			@Override
			public void run() {
				if( updating ) {
					handler.postDelayed(this, tickMillis());
					step();
				}
			}
		};

		this.startUpdating(_frameInterval);
	}

	/**
	 * Takes effect on the next startUpdating.
	 */
	public void setUpdateMethod(OfferSession.OffersUpdateMethod _updateMethod) {
		this.updateMethod = _updateMethod;
	}

	public void startUpdating(OfferSession.OffersFrameInterval _frameInterval) {
		this.stopUpdating();

		this.frameInterval = _frameInterval;
		this.frameCount = 0;
		this.updating = true;

		if( this.updateMethod == OffersUpdateMethod.LINKED_TO_DRAW ) {
			Choreographer.getInstance().postFrameCallback(this);
		} else {
			this.handler.postDelayed(this.tick, tickMillis());
		}
	}

	public void stopUpdating() {
		this.updating = false;
		this.handler.removeCallbacks(this.tick);
		Choreographer.getInstance().removeFrameCallback(this);
	}

	public void shutdown() {
		this.stopUpdating();
	}

	@Override
	public void doFrame(long _frameTimeNanos) {
		if( this.updating ) {
			Choreographer.getInstance().postFrameCallback(this);

			this.frameCount++;

			if( this.frameCount % this.frameInterval.getValue() == 0 ) {
				this.step();
			}
		}
	}

	private long tickMillis() {
		return Math.round(1000.0 * this.frameInterval.getValue() / SIXTY_FPS);
	}

	private void step() {
		UpdateProxyDelegate delegate = this.delegate.get();

		if( delegate == null ) {
			this.stopUpdating();
			return;
		}

		delegate.doUIUpdate();
		delegate.doUpdate();
	}
}

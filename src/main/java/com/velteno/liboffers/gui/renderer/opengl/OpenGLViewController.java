package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;
import com.velteno.liboffers.gui.misc.UpdateProxy;
import com.velteno.liboffers.gui.misc.UpdateProxyDelegate;
import com.velteno.liboffers.gui.renderer.ViewController;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base class for implementing {@link ViewController} for OpenGL content.
 */
public class OpenGLViewController extends FrameLayout
	implements 
	UpdateProxyDelegate,
	ViewController,
	OpenGLViewDelegate {
	
	/**
	 * Tag used for the debug output of this class.
	 */
	private static final String LOG_TAG = "OffersOpenGLViewController";
	private static final boolean LOG_UPDATE_PHASE = false;
	private static final boolean LOG_RENDER_PHASE = false;
	
	private static final double SIXTY_FPS = 60.0;
	private static final double FPS_TOLERANCE_MULTIPLIER = 10.0;
	
	private OfferSession.OffersUpdateMethod offersUpdateMethod;
	private UpdateProxy proxy;
	private boolean pause;
	/**
	 * Starts empty, so getOpenGLView() returns null until a view is added.
	 */
	private WeakReference<OpenGLView> oglView = new WeakReference<OpenGLView>(null);
	private double timeStep;
	private OfferSession.OffersFrameInterval frameInterval;
	private Date previousUpdateStartTimestamp;
	private Date currentUpdateStartTimestamp;

	public OpenGLViewController(Context _context) {
		super(_context);
		
		initialise();
	}
	
	public OpenGLViewController(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
		
		initialise();
	}
	
	protected void initialise() {
		OffersLog.d(LOG_TAG, "initialise");

		// Runs before offersUpdateMethod is set, so the LINKED_TO_DRAW clamp cannot apply yet. The
		// proxy is still null, so the stop and start calls inside only record the values.
		this.setFrameInterval(OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW);
		this.setUpdateMethod(OffersUpdateMethod.TIMER);
		
		this.pause = false;
		// The proxy is built after both setters so it takes their final values; later setter calls
		// restart this proxy.
		this.proxy = new UpdateProxy(this, offersUpdateMethod, frameInterval);
		
		this.setClickable(true);
		
		this.updateTimestamps();
	}
	
	protected void addOpenGLViewFromClass(Class<?> _viewClass) {
		OffersLog.d(LOG_TAG, "addOpenGLViewFromClass: " + _viewClass);
		
		// Check the view class we've been given is valid
		
		if( _viewClass == null ) {
			// Invalid view class specified
			
			throw new IllegalArgumentException("Invalid view class specified for OpenGLViewController");
		}
		
		// Attempt to create an instance of the specified OpenGLView subclass
		
		try {
			// Get the constructor for the specified class type
			
			// The class needs a public constructor taking a single Context and must be an
			// OpenGLView subclass.
			Constructor<?> ctor = _viewClass.getConstructor(Context.class);
			
			// Create an instance of the class
			
			OpenGLView view = (OpenGLView)ctor.newInstance(this.getContext()); 
			
			// Add the view
			
			this.addView(view);
			// The delegate and render mode are applied only now because updateRenderMode() did
			// nothing while no view was held.
			this.onOpenGLViewAdded(view);
			
			return;
			
		} catch( Throwable t ) {
			t.printStackTrace();
		}
		
		// Reached for any reflection or construction failure, including a class that is not an
		// OpenGLView. The cause is only printed, not chained.
		throw new IllegalStateException("Failed to create OpenGL view");
		
	}
	
	protected void onOpenGLViewAdded(OpenGLView _view) {
		OffersLog.d(LOG_TAG, "onOpenGLViewAdded: " + _view);
		
		_view.setDelegate(this);
		this.setOpenGLView(_view);
		this.updateRenderMode();
	}
	
	protected void doCleanup() {
		shutdown();
	}
	
	private void shutdown() {
		OpenGLView oglView = this.oglView.get();
		
		if( oglView != null ) {
			oglView.setDelegate(null);
		}
		
		// Afterwards the start and stop helpers skip the proxy, so no loop can restart.
		this.proxy.shutdown();
		this.proxy = null;
	}

	protected OpenGLView getOpenGLView() {
		return oglView.get();
	}
	
	private void setOpenGLView(OpenGLView _view) {
	    oglView = new WeakReference<OpenGLView>(_view);
	}
	
	public void setPaused(boolean _pause) {
		this.pause = _pause;
	}
	
	public boolean isPaused() {
		return this.pause;
	}
	
	/**
	 * In TIMER mode the view renders on demand, so this request is what leads to display().
	 */
	public void doUpdate() {
	    OpenGLView oglView = this.oglView.get();
	    
	    if( oglView != null ) {
	        oglView.requestRender();
	    }
	}
	
	public void doUIUpdate() {
		
		// Timing is tracked even while paused, so resuming does not report one long gap.
		this.updateTimestamps();
		this.checkTimeSinceLastUpdateIsWithinTolerance();
		
		if( !pause ) {
			OffersLog.d(LOG_TAG, "Update start", LOG_UPDATE_PHASE);
			this.update();
			OffersLog.d(LOG_TAG, "Update end", LOG_UPDATE_PHASE);
		}
	}
	
	public void doUIDraw() {
		
		OffersLog.d(LOG_TAG, "Render start", LOG_RENDER_PHASE);
		this.render();
		OffersLog.d(LOG_TAG, "Render end", LOG_RENDER_PHASE);
		
	}
	
	protected void update() {
		// Template method
	}
	
	private void render() {
		OpenGLView oglView = this.oglView.get();
		
	    if( oglView != null ) {
	        oglView.display();
	    }
	}
	
	public void openGLViewDrawInRect(OpenGLView _view, Rect _rect) {
		// NO-OP
	}
	
	public OfferSession.OffersFrameInterval frameInterval() {
	    return this.frameInterval;
	}
	
	public void setFrameInterval(OfferSession.OffersFrameInterval _frameInterval) {
	    // Linked-to-draw updates are limited to the LOW frame interval
	    if( this.offersUpdateMethod == OffersUpdateMethod.LINKED_TO_DRAW ) {
	        _frameInterval = OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
	        OffersLog.d(LOG_TAG, "Limiting the frame interval to LOW because the update method is currently set to be linked to the draw phase");
	    }
	    
	    if( _frameInterval != this.frameInterval ) {
		    this.frameInterval = _frameInterval;
		    
		    // Calculate time step as a real-world time interval
		    this.timeStep = (1.0 / (SIXTY_FPS / this.frameInterval.getValue()));
			
			// Stop the current update/render loop
			this.stopUpdateAndRender();
			
			// Start new update/render loop
			this.startUpdateAndRender();
			
	    }
	}
	
	public OfferSession.OffersUpdateMethod updateMethod() {
	    return this.offersUpdateMethod;
	}

	public void setUpdateMethod(OfferSession.OffersUpdateMethod _updateMethod) {
	    if( this.offersUpdateMethod != _updateMethod ) {
		    // Method is being updated. Stop update and render loop, ensure proxy is updated so new loop can start using the same proxy.
		    
		    this.stopUpdateAndRender();
		    
		    if( this.proxy != null ) {
		    	this.proxy.setUpdateMethod(_updateMethod);
		    }
		    
		    this.startUpdateAndRender();
		    
		    // Update the value
		    
		    this.offersUpdateMethod = _updateMethod;
	    }
	    
	    // Ensure the underlying implementation has the correct render mode set
	    
	    this.updateRenderMode();
	}
	
	private void updateRenderMode() {
		
	    if( this.offersUpdateMethod == OffersUpdateMethod.TIMER ) {
	    	// Set to on-demand rendering so display() is only called after requestRender() has been used
	    	
	        OpenGLView oglView = this.oglView.get();
	        
	        if( oglView != null ) {
	            oglView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	        }
	    } else {
	    	// Set to continuous rendering so display() is always called
	    	
	        OpenGLView oglView = this.oglView.get();
	        
	        if( oglView != null ) {
	            oglView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	        }
	    }
	}

	private void startUpdateAndRender() {
		this.updateTimestamps();
		
		if( this.proxy != null ) {
			this.proxy.startUpdating(this.frameInterval);
		}
	}
	
	private void stopUpdateAndRender() {
		
		if( this.proxy != null ) {
			this.proxy.stopUpdating();
		}
		
	}
	
	private void updateTimestamps() {
		this.previousUpdateStartTimestamp = this.currentUpdateStartTimestamp;
		this.currentUpdateStartTimestamp = new Date();
	}
	
	private void checkTimeSinceLastUpdateIsWithinTolerance() {
		// Calculate time difference between this update and the last one
		
		double updateTimeDifference = (this.currentUpdateStartTimestamp.getTime() - this.previousUpdateStartTimestamp.getTime()) / 1000.0;
		
		// Calculate time difference expected

		double nominalFPS = (SIXTY_FPS / this.frameInterval.getValue());
		double expectedTimeDifference = (1.0 / nominalFPS);
		// With an interval value of 2 the expected gap is 0.033 s and the warning fires at 0.33 s
		// or more.
		double expectedTimeDifferenceToleranceExcessive = (expectedTimeDifference * FPS_TOLERANCE_MULTIPLIER);
		
		// Check difference is within tolerance
		
		if( updateTimeDifference >= expectedTimeDifferenceToleranceExcessive ) {
			OffersLog.publicAPI("Offers", "WARNING: Update excessively longer than expected. [Timestep = " + updateTimeDifference + ", Expected = " + expectedTimeDifference + ", Threshold = " + expectedTimeDifferenceToleranceExcessive + ", FrameInterval = " + this.frameInterval + "]");
		}
		
	}
	
	/**
	 * This returns the fixed nominal step from the frame interval, not the measured time between
	 * updates.
	 */
	protected double timeSinceLastUpdate() {
		return this.timeStep;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent _e) {
		// Requires a live OpenGL view; a null view here throws NullPointerException. The same
		// applies to onTouchEvent, onPause and onResume.
		boolean result = this.getOpenGLView().onInterceptTouchEvent(_e);
		
		OffersLog.d(LOG_TAG, "onInterceptTouchEvent returning " + result, false);
		
		return result;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent _e) {
		boolean result = this.getOpenGLView().onTouchEvent(_e);
		
		OffersLog.d(LOG_TAG, "onTouchEvent returning " + result, false);
		
		return result;
	}
	
	public void onSurfaceChanged(GL10 _glUnused, int _width, int _height) {
		OffersLog.d(LOG_TAG, "onSurfaceChanged - " + _width + ", " + _height);
		
		// Invalidate and clear any cached data for the asset manager and scene graph
        TextureManager.getInstance().removeAllTextures();
		ShaderProgramManager.getInstance().removeAllPrograms();
		Scenegraph.getInstance().recreateAssetsForAllNodes();
		
		// Call the user's implementation (set up any GL globals required etc.)
		
		this.onSetupView();
	}
	
	public void onSurfaceCreated(GL10 _glUnused, EGLConfig _config) {
		OffersLog.d(LOG_TAG, "onSurfaceCreated");
	}

	public void onSetupView() {
		// Template method
	}
	
	@Override
	public void onPause() {
		OffersLog.d(LOG_TAG, "onPause");
		
		this.getOpenGLView().onPause();
	}
	
	@Override
	public void onResume() {
		OffersLog.d(LOG_TAG, "onResume");
		
		this.getOpenGLView().onResume();
	}
	
}

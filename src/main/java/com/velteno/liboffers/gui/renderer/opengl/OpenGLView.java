package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Translucent OpenGL ES 2.0 surface drawn over the activity; it is its own renderer and hands each
 * renderer callback to its delegate.
 */
public class OpenGLView extends GLSurfaceView implements GLSurfaceView.Renderer {

	private static final String LOG_TAG = "OffersOpenGLView";

	private WeakReference<OpenGLViewDelegate> delegate = new WeakReference<OpenGLViewDelegate>(null);
	private final Rect viewRect = new Rect();

	public OpenGLView(Context _context) {
		super(_context);

		initialise();
	}

	public OpenGLView(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);

		initialise();
	}

	private void initialise() {
		OffersLog.d(LOG_TAG, "initialise");

		// A surface with alpha above the window, cleared to transparent, so only the bubbles cover
		// the game
		this.setEGLContextClientVersion(2);
		this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		this.setZOrderOnTop(true);

		this.setRenderer(this);
		this.setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void setDelegate(OpenGLViewDelegate _delegate) {
		this.delegate = new WeakReference<OpenGLViewDelegate>(_delegate);
	}

	/**
	 * Draws one frame on the GL thread: clears the surface and lets the delegate draw.
	 */
	public void display() {
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		OpenGLViewDelegate delegate = this.delegate.get();

		if( delegate != null ) {
			delegate.openGLViewDrawInRect(this, this.viewRect);
		}
	}

	/**
	 * The base view takes no touches from its controller.
	 */
	public boolean onInterceptTouchEvent(MotionEvent _e) {
		return false;
	}

	@Override
	public void onSurfaceCreated(GL10 _glUnused, EGLConfig _config) {
		OpenGLViewDelegate delegate = this.delegate.get();

		if( delegate != null ) {
			delegate.onSurfaceCreated(_glUnused, _config);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 _glUnused, int _width, int _height) {
		GLES20.glViewport(0, 0, _width, _height);
		this.viewRect.set(0, 0, _width, _height);

		OpenGLViewDelegate delegate = this.delegate.get();

		if( delegate != null ) {
			delegate.onSurfaceChanged(_glUnused, _width, _height);
		}
	}

	@Override
	public void onDrawFrame(GL10 _glUnused) {
		OpenGLViewDelegate delegate = this.delegate.get();

		if( delegate != null ) {
			delegate.doUIDraw();
		} else {
			this.display();
		}
	}
}

package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Rect;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Receives the renderer callbacks of an {@link OpenGLView}, on the view's GL thread.
 */
public interface OpenGLViewDelegate {

	void onSurfaceCreated(GL10 _glUnused, EGLConfig _config);

	void onSurfaceChanged(GL10 _glUnused, int _width, int _height);

	/**
	 * Called for each frame the view draws; draws it by calling the view's display().
	 */
	void doUIDraw();

	/**
	 * Draws the content of the view, which covers the given rect in pixels.
	 */
	void openGLViewDrawInRect(OpenGLView _view, Rect _rect);
}

package com.velteno.liboffers.gui.renderer;

/**
 * A textured quad, placed by its model matrix. Quads span -1 to 1 on both axes, so a scale of the
 * node's radius gives the node's size.
 */
public interface Sprite {

	void setMatrix(float[] _matrix);

	void setAlphaMultiplier(float _alpha);

	float alphaMultiplier();

	void drawWithProjectionMatrix(float[] _projectionMatrix, boolean _projectionMatrixChanged);

	/**
	 * Loads the texture again on the next draw, after the GL context has lost it.
	 */
	void recreate();

	void shutdown();
}

package com.velteno.liboffers.gui.misc;

/**
 * Receives the ticks of an {@link UpdateProxy} on the main thread.
 */
public interface UpdateProxyDelegate {

	/**
	 * Advances the content by one step.
	 */
	void doUIUpdate();

	/**
	 * Asks for the content to be drawn.
	 */
	void doUpdate();
}

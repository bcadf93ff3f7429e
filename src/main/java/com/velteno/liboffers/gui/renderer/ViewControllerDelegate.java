package com.velteno.liboffers.gui.renderer;

/**
 * Told when a view controller has finished its cleanup and may be removed.
 */
public interface ViewControllerDelegate {

	void onViewControllerCleanupComplete();
}

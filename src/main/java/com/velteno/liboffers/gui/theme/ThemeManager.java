/*
 * Holds the single active Theme that TextureManager reads theme images from; it stays null until
 * setTheme succeeds.
 */
package com.velteno.liboffers.gui.theme;

import com.velteno.liboffers.utils.OffersLog;

/**
 * Holds the theme the GUI draws with. Its assets are read from the folder named after it.
 */
public class ThemeManager {

	private static final String LOG_TAG = "ThemeManager";

	private static ThemeManager ourInstance = null;

	public static synchronized ThemeManager getInstance() {
		if( ourInstance == null ) {
			ourInstance = new ThemeManager();
		}

		return ourInstance;
	}

	private Theme activeTheme;

	/**
	 * Makes the named theme the active one. An invalid name throws and keeps the active theme.
	 */
	public synchronized void setTheme(String _name) {
		OffersLog.d(LOG_TAG, "setTheme: " + _name);

		// TextureManager's keys do not include the theme, so textures it has already cached keep
		// their old images until they are released.
		this.activeTheme = new Theme(_name);
	}

	public synchronized Theme activeTheme() {
		return this.activeTheme;
	}
}

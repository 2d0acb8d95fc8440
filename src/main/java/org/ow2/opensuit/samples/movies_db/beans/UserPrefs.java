package org.ow2.opensuit.samples.movies_db.beans;

import java.util.Locale;

/**
 * The user's preferences: a locale, or null for the browser's.
 */
public class UserPrefs {

	/**
	 * Stays null until set, which stands for the browser's locale.
	 */
	private Locale locale;

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}
}

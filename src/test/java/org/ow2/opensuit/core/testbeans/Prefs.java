package org.ow2.opensuit.core.testbeans;

import java.util.Locale;

/** Session preferences; a test chooses the locale. */
public class Prefs {
	public static Locale chosen;

	public Locale getLocale() {
		// While chosen is null, the pages follow the browser language.
		return chosen;
	}
}

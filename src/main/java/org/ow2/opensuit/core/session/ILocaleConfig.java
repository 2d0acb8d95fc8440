package org.ow2.opensuit.core.session;

import java.util.Locale;

/**
 * A language of the application.
 */
public interface ILocaleConfig {

    /**
     * This locale is matched against the request's locale to pick the language.
     */
    public Locale getLocale();

    /**
     * The character encoding pages are rendered in for this language.
     */
    public String getCharSet();
}

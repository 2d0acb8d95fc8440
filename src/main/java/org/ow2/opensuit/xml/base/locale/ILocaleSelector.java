package org.ow2.opensuit.xml.base.locale;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlSubstitutionGroup;

/**
 * Tells the end user's locale.
 */
@XmlDoc("Selects the end user's locale.")
@XmlSubstitutionGroup(importable = true)
public interface ILocaleSelector {

    /**
     * The user's locale, or null to use the browser's.
     */
    public Locale getLocale(HttpServletRequest iRequest);
}

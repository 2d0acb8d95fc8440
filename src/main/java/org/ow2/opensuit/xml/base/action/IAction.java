package org.ow2.opensuit.xml.base.action;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlSubstitutionGroup;

/**
 * An action triggered from a link.
 */
@XmlDoc("An action, triggered by a click.")
@XmlSubstitutionGroup(importable = true)
public interface IAction {

    /**
     * The URL the link goes to, HTML-encoded when encodeHtml is true.
     */
    public String getURL(HttpServletRequest iRequest, boolean encodeHtml) throws Exception;
}

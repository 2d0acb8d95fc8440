package org.ow2.opensuit.xml.base.page;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlSubstitutionGroup;

/**
 * A page of the application.
 */
@XmlDoc("A page of the application.")
@XmlSubstitutionGroup(importable = true)
public interface IPage {

    /**
     * The page path, starting with '/': the page is served at /page&lt;path&gt;.
     */
    public String getPath();

    /**
     * Writes the whole response for a request to this page's path. Exceptions reach the caller.
     */
    public void render(HttpServletRequest iRequest, HttpServletResponse iResponse) throws Exception;
}

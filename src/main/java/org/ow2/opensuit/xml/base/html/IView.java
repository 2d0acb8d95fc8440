package org.ow2.opensuit.xml.base.html;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlSubstitutionGroup;

/**
 * A part of a page.
 */
@XmlDoc("A view: a part of a page.")
@XmlSubstitutionGroup(importable = true)
public interface IView {

    /**
     * Called on every view of the page before any of them renders.
     */
    public void preRender(HttpServletRequest iRequest) throws Exception;

    /**
     * Writes the view's HTML to the response's writer.
     */
    public void render(HttpServletRequest iRequest, HttpServletResponse iResponse) throws Exception;
}

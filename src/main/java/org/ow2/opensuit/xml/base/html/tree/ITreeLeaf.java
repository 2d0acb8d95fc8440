package org.ow2.opensuit.xml.base.html.tree;

import javax.servlet.http.HttpServletRequest;

/**
 * An item of a tree.
 */
public interface ITreeLeaf {

    /**
     * The label of the item, written HTML-encoded by Tree. Tree asks for it before any other
     * getter of the item.
     */
    public String getText(HttpServletRequest iRequest);

    /**
     * The tooltip, or null.
     */
    public String getTooltip(HttpServletRequest iRequest);

    /**
     * The URL the item links to, or null.
     */
    public String getUrl(HttpServletRequest iRequest, boolean encodeHtml) throws Exception;

    /**
     * The icon's source URL, or null.
     */
    public String getIcon(HttpServletRequest iRequest);
}

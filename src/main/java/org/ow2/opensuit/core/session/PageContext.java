/*
 * Holds a page path and a name-to-value map that live together while one page stays open in a
 * session.
 */
package org.ow2.opensuit.core.session;

import java.util.HashMap;

/**
 * Attributes that live while the user stays on one page.
 */
public class PageContext {

    private String pagePath;

    private HashMap<String, Object> attributes = new HashMap<String, Object>();

    /**
     * The path may be null; no page path equals null, so opening any page replaces such a context.
     */
    public PageContext(String iPagePath) {
        pagePath = iPagePath;
    }

    public String getPagePath() {
        return pagePath;
    }

    public Object getAttribute(String iName) {
        return attributes.get(iName);
    }

    public void setAttribute(String iName, Object iValue) {
        attributes.put(iName, iValue);
    }
}

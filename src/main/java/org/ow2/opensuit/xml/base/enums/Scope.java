/*
 * Lists the four lifetimes a configured bean can have, from a single request up to the whole
 * application, as values the XML mapping reads through the XmlEnumeration annotation.
 */
package org.ow2.opensuit.xml.base.enums;

import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlEnumeration;

/**
 * The life scopes of beans.
 */
@XmlDoc("The life scope of a bean.")
@XmlEnumeration
public enum Scope {
    @XmlDoc("One instance per request.")
    Request,
    @XmlDoc("One instance per user session.")
    Session,
    @XmlDoc("One instance for the whole application.")
    Application,
    @XmlDoc("One instance while the user stays on a page.")
    PageContext
}

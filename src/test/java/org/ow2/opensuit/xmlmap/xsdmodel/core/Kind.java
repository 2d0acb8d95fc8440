/*
 * Enum mapped as an XML enumeration; the doc page shows SMALL's XmlDoc text.
 */
package org.ow2.opensuit.xmlmap.xsdmodel.core;

import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlEnumeration;

@XmlEnumeration
public enum Kind {
	@XmlDoc("A small one.")
	SMALL, LARGE
}

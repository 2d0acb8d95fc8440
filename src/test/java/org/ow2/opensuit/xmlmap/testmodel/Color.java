/*
 * Plain enum mapped as an XML enumeration; the test model expects its GREEN constant.
 */
package org.ow2.opensuit.xmlmap.testmodel;

import org.ow2.opensuit.xmlmap.annotations.XmlEnumeration;

@XmlEnumeration
public enum Color {
	RED, GREEN
}

/*
 * Simple type built on String, holding the element's text in value.
 */
package org.ow2.opensuit.xmlmap.testmodel;

import org.ow2.opensuit.xmlmap.annotations.XmlContent;
import org.ow2.opensuit.xmlmap.annotations.XmlSimpleType;

@XmlSimpleType(base = String.class)
public class Text {
	@XmlContent
	public String value;
}

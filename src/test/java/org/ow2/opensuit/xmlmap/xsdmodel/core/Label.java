/*
 * String-based simple type used for Container's Title, with its text kept in value.
 */
package org.ow2.opensuit.xmlmap.xsdmodel.core;

import org.ow2.opensuit.xmlmap.annotations.XmlContent;
import org.ow2.opensuit.xmlmap.annotations.XmlSimpleType;

@XmlSimpleType(base = String.class)
public class Label {
	@XmlContent
	public String value;
}

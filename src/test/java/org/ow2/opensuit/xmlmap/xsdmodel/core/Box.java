/*
 * Concrete Shape, and so an IPart, with optional Size and Kind attributes and its text content
 * kept in text.
 */
package org.ow2.opensuit.xmlmap.xsdmodel.core;

import org.ow2.opensuit.xmlmap.annotations.XmlAttribute;
import org.ow2.opensuit.xmlmap.annotations.XmlContent;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;

@XmlElement
public class Box extends Shape {
	@XmlAttribute(name = "Size", required = false)
	public int size;
	@XmlAttribute(name = "Kind", required = false)
	public Kind kind;
	@XmlContent
	public String text;
}

/*
 * Abstract IPart base that gives subclasses a Name attribute without required=false.
 */
package org.ow2.opensuit.xmlmap.xsdmodel.core;

import org.ow2.opensuit.xmlmap.annotations.XmlAttribute;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;

@XmlElement
public abstract class Shape implements IPart {
	@XmlAttribute(name = "Name")
	public String name;
}

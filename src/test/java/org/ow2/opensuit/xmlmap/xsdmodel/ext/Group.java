/*
 * Ext part whose Main child must be a Shape, plus any number of further parts, so ext and core
 * elements nest both ways.
 */
package org.ow2.opensuit.xmlmap.xsdmodel.ext;

import org.ow2.opensuit.xmlmap.annotations.XmlChild;
import org.ow2.opensuit.xmlmap.annotations.XmlChildren;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.ow2.opensuit.xmlmap.xsdmodel.core.IPart;
import org.ow2.opensuit.xmlmap.xsdmodel.core.Shape;

@XmlElement
public class Group implements IPart {
	@XmlChild(name = "Main")
	public Shape main;
	@XmlChildren(direct = true, name = "Parts", minOccurs = 0)
	public IPart[] parts;
}

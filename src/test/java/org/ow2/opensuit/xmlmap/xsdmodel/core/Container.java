/*
 * Schema test root: an optional Title and any number of IPart elements, core or ext, as direct
 * children.
 */
package org.ow2.opensuit.xmlmap.xsdmodel.core;

import org.ow2.opensuit.xmlmap.annotations.XmlChild;
import org.ow2.opensuit.xmlmap.annotations.XmlChildren;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;

@XmlElement
public class Container {
	@XmlChild(name = "Title", required = false)
	public Label title;
	@XmlChildren(direct = true, name = "Parts", minOccurs = 0)
	public IPart[] parts;
}

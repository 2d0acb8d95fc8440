/*
 * Top element of the test model: four attributes, of which only Name lacks required=false, a Main
 * item, an optional Label and a list of Items.
 */
package org.ow2.opensuit.xmlmap.testmodel;

import org.ow2.opensuit.xmlmap.annotations.XmlAttribute;
import org.ow2.opensuit.xmlmap.annotations.XmlChild;
import org.ow2.opensuit.xmlmap.annotations.XmlChildren;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;

@XmlElement
public class Root {
	@XmlAttribute(name = "Name")
	public String name;
	@XmlAttribute(name = "Count", required = false)
	public int count;
	@XmlAttribute(name = "Color", required = false)
	public Color color;
	@XmlAttribute(name = "Engine", required = false)
	public Engine engine;
	@XmlChild(name = "Main")
	public Item main;
	@XmlChild(name = "Label", required = false)
	public Text label;
	/**
	 * minOccurs = 0 lets the list be absent.
	 */
	@XmlChildren(direct = true, name = "Items", minOccurs = 0)
	public Item[] items;
}

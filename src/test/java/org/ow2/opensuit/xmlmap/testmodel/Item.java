/*
 * Child element with an Id attribute, linked back to its enclosing Root, that counts initialize
 * calls and keeps the extra support object it got.
 */
package org.ow2.opensuit.xmlmap.testmodel;

import org.ow2.opensuit.xmlmap.annotations.XmlAncestor;
import org.ow2.opensuit.xmlmap.annotations.XmlAttribute;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;

@XmlElement
public class Item implements IInitializable {
	@XmlAttribute(name = "Id")
	public String id;
	@XmlAncestor
	public Root root;
	/**
	 * Not mapped; tests expect 1 after a load.
	 */
	public int initCount;
	public Object context;

	public void initialize(IInitializationSupport iSupport, Object iAdditionalSupport) {
		initCount++;
		context = iAdditionalSupport;
	}
}

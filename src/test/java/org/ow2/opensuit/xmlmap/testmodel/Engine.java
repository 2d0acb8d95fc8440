package org.ow2.opensuit.xmlmap.testmodel;

import org.ow2.opensuit.xmlmap.annotations.XmlEnumeration;

/** An enumeration made of static fields of its own type. */
@XmlEnumeration
public class Engine {
	public static Engine SLOW = new Engine();
	/**
	 * FAST is an anonymous subclass, so its runtime class is not Engine.
	 */
	public static Engine FAST = new Engine() {};
}

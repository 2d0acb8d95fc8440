package org.ow2.opensuit.xmlmap.xsdmodel.ext;

import org.ow2.opensuit.xmlmap.annotations.XmlEnumeration;

/** An enumeration made of static fields of its own type. */
@XmlEnumeration
public class Tone {
	/**
	 * Both constants are plain instances of Tone, unlike Engine's subclassed FAST.
	 */
	public static final Tone DARK = new Tone();
	public static final Tone LIGHT = new Tone();
}

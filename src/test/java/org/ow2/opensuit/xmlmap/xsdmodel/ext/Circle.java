/*
 * Ext element implementing the core IPart, so it may sit among core parts. Radius has no
 * required=false, while Tone, an ext enumeration, and Kind, a core one, are optional.
 */
package org.ow2.opensuit.xmlmap.xsdmodel.ext;

import org.ow2.opensuit.xmlmap.annotations.XmlAttribute;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.ow2.opensuit.xmlmap.xsdmodel.core.IPart;
import org.ow2.opensuit.xmlmap.xsdmodel.core.Kind;

@XmlElement
public class Circle implements IPart {
	@XmlAttribute(name = "Radius")
	public double radius;
	@XmlAttribute(name = "Tone", required = false)
	public Tone tone;
	@XmlAttribute(name = "Kind", required = false)
	public Kind kind;
}

/*
 * Item subclass adding nothing, used as the target type when the editor retypes Main.
 */
package org.ow2.opensuit.xmlmap.testmodel;

import org.ow2.opensuit.xmlmap.annotations.XmlElement;

@XmlElement
public class SpecialItem extends Item {
}

package org.ow2.opensuit.xmlmap.xsdmodel.core;

import org.ow2.opensuit.xmlmap.annotations.XmlSubstitutionGroup;

/** A part: other schemas may add implementing elements. */
@XmlSubstitutionGroup(importable = true)
public interface IPart {
}

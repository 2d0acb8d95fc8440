package org.ow2.opensuit.xml.base.binding;

import org.ow2.opensuit.xml.interfaces.IBeanProvider;
import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlSubstitutionGroup;

/**
 * A source of beans for the whole application.
 */
@XmlDoc("A data source: provides beans to the application.")
@XmlSubstitutionGroup(importable = true)
public interface IDataSource extends IBeanProvider {
}

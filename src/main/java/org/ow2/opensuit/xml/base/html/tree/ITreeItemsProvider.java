/*
 * Supplies, per request, the top-level items of a tree view; any item that is also an ITreeNode
 * supplies its own children the same way.
 */
package org.ow2.opensuit.xml.base.html.tree;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlSubstitutionGroup;

/**
 * Provides the root items of a tree.
 */
@XmlDoc("Provides the items of a tree.")
@XmlSubstitutionGroup(importable = true)
public interface ITreeItemsProvider {

    /**
     * Tree writes nothing for this level when the result is null, while an empty list still gives
     * an empty list element.
     */
    public List<ITreeLeaf> getItems(HttpServletRequest iRequest) throws Exception;
}

package org.ow2.opensuit.xml.base.html.tree;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A tree item that has children.
 */
public interface ITreeNode extends ITreeLeaf {

    /**
     * The children in display order. Null writes no nested list under the node.
     */
    public List<ITreeLeaf> getItems(HttpServletRequest iRequest) throws Exception;
}

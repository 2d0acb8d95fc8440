/*
 * Renders a tree view as nested HTML unordered lists. render asks the configured provider for the
 * root items and hands them to renderItems, which writes one li per item and recurses into each
 * ITreeNode's children inside that same li, so nesting depth follows the data. Text, tooltip and
 * icon are HTML-encoded before output, while the URL is requested already encoded.
 */
package org.ow2.opensuit.xml.base.html.tree;

import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ow2.opensuit.core.util.HtmlUtils;
import org.ow2.opensuit.xml.base.html.IView;
import org.ow2.opensuit.xmlmap.annotations.XmlChild;
import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;

/**
 * Shows the items of a provider as nested lists: icon, text with its tooltip, link, and the
 * children of each node.
 */
@XmlDoc("A tree view.")
@XmlElement
public class Tree implements IView {

    @XmlDoc("The provider of the tree items.")
    @XmlChild(name = "Items")
    private ITreeItemsProvider items;

    /**
     * Nothing to prepare: the tree reads all its data while rendering.
     */
    public void preRender(HttpServletRequest iRequest) {
    }

    public void render(HttpServletRequest iRequest, HttpServletResponse iResponse) throws Exception {
        renderItems(iRequest, iResponse.getWriter(), items.getItems(iRequest));
    }

    /**
     * Null items end the recursion at this level with no output; each item's four values are all
     * fetched before anything of it is written.
     */
    private void renderItems(HttpServletRequest iRequest, PrintWriter iWriter, List<ITreeLeaf> iItems)
            throws Exception {
        if (iItems == null) {
            return;
        }
        iWriter.println("<ul class='osuit-Tree'>");
        for (ITreeLeaf item : iItems) {
            // The text is asked first: it makes the item current for the other expressions.
            String text = item.getText(iRequest);
            String tooltip = item.getTooltip(iRequest);
            String icon = item.getIcon(iRequest);
            String url = item.getUrl(iRequest, true);
            iWriter.print("<li>");
            if (icon != null) {
                iWriter.print("<img src='" + HtmlUtils.encode2HTML(icon) + "'> ");
            }
            // Items without a URL become a span, so text and tooltip still show but nothing is
            // clickable; the href is written as is because getUrl was asked for HTML-encoded
            // output.
            iWriter.print(url == null ? "<span" : "<a href='" + url + "'");
            if (tooltip != null) {
                iWriter.print(" title='" + HtmlUtils.encode2HTML(tooltip) + "'");
            }
            iWriter.print(">" + HtmlUtils.encode2HTML(text) + (url == null ? "</span>" : "</a>"));
            // A node's children are written inside its li, after a line break, so a node with a
            // null child list keeps just its label.
            if (item instanceof ITreeNode) {
                iWriter.println();
                renderItems(iRequest, iWriter, ((ITreeNode) item).getItems(iRequest));
            }
            iWriter.println("</li>");
        }
        iWriter.println("</ul>");
    }
}

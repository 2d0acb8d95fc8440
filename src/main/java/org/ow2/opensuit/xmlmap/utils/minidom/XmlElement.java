package org.ow2.opensuit.xmlmap.utils.minidom;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed element: its names, attributes, children (elements and text strings, in document order)
 * and the line it starts on.
 */
public class XmlElement {

	private String tagName;
	private String localName;
	private String namespaceURI;
	/**
	 * 0 when the parser gave no line.
	 */
	private int line;
	private List attributes = new ArrayList();
	private List children = new ArrayList();

	public XmlElement(String iTagName, String iLocalName, String iNamespaceURI, int iLine) {
		tagName = iTagName;
		localName = iLocalName;
		// null becomes "" so callers can compare URIs with equals and need no null check.
		namespaceURI = iNamespaceURI == null ? "" : iNamespaceURI;
		line = iLine;
	}

	/**
	 * The name as written, with its prefix if any.
	 */
	public String getTagName() {
		return tagName;
	}

	public String getLocalName() {
		return localName;
	}

	/**
	 * The namespace URI, never null (empty when the element has none).
	 */
	public String getNamespaceURI() {
		return namespaceURI;
	}

	public int getLine() {
		return line;
	}

	/**
	 * The list of {@link XmlAttribute}s.
	 */
	public List getAttributes() {
		// The live list, filled by Parser.
		return attributes;
	}

	/**
	 * Returns the value of the attribute with that name as written, or null.
	 */
	public String getAttribute(String iName) {
		for (int i = 0; i < attributes.size(); i++) {
			XmlAttribute attr = (XmlAttribute) attributes.get(i);
			// Matches the name as written, prefix included: "xsi:type" does not match an attribute
			// written "type". The first match wins.
			if (attr.getName().equals(iName))
				return attr.getValue();
		}
		return null;
	}

	/**
	 * Child {@link XmlElement}s and text Strings, in document order.
	 */
	public List getChildren() {
		// The live list, filled by Parser.
		return children;
	}

	/**
	 * The text of this element's own text children (CDATA included), joined.
	 */
	public String getContent() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < children.size(); i++) {
			// Only direct text children count; text inside child elements is left out, and
			// whitespace is not trimmed.
			if (children.get(i) instanceof String)
				sb.append(children.get(i));
		}
		return sb.toString();
	}
}

package org.ow2.opensuit.xmlmap.utils.minidom;

/**
 * An attribute of a parsed element.
 */
public class XmlAttribute {

	private String name;
	private String localName;
	private String namespaceURI;
	private String value;

	/**
	 * Values are stored as SAX gives them; unlike XmlElement, a null URI is not replaced.
	 */
	public XmlAttribute(String iName, String iLocalName, String iNamespaceURI, String iValue) {
		name = iName;
		localName = iLocalName;
		namespaceURI = iNamespaceURI;
		value = iValue;
	}

	/**
	 * The name as written, with its prefix if any.
	 */
	public String getName() {
		return name;
	}

	public String getLocalName() {
		return localName;
	}

	/**
	 * The namespace URI, empty when the attribute has none.
	 */
	public String getNamespaceURI() {
		return namespaceURI;
	}

	public String getValue() {
		return value;
	}
}

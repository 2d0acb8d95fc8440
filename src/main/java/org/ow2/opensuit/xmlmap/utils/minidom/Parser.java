/*
 * Builds an in-memory tree from a SAX event stream. parse opens the URL, runs a namespace-aware
 * SAX parser with a fresh handler, and returns the root that the callbacks built. startElement
 * attaches each new element to the top of an element stack, or makes it the root, and then pushes
 * it; endElement pops it. Character events are buffered and flushed as one text child whenever an
 * element starts or ends, so text before a child and text after it become separate strings.
 */
package org.ow2.opensuit.xmlmap.utils.minidom;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a document into {@link XmlElement}s with a namespace-aware SAX parser, keeping the line of
 * each element.
 */
public class Parser extends DefaultHandler {

	private Locator locator;
	private List stack = new ArrayList();
	private XmlElement root;
	private StringBuffer text = new StringBuffer();

	/**
	 * Parses the document at the URL and returns its root element.
	 */
	public static XmlElement parse(URL iUrl) throws IOException, SAXException, ParserConfigurationException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		Parser handler = new Parser();
		InputStream in = iUrl.openStream();
		try {
			InputSource source = new InputSource(in);
			// The system id lets the parser resolve relative references against the document's URL
			// and name it in error reports.
			source.setSystemId(iUrl.toExternalForm());
			factory.newSAXParser().parse(source, handler);
		} finally {
			in.close();
		}
		return handler.root;
	}

	public void setDocumentLocator(Locator iLocator) {
		locator = iLocator;
	}

	public void startElement(String iUri, String iLocalName, String iQName, Attributes iAttributes) {
		flushText();
		// The line comes from the locator when the parser supplied one, and is 0 otherwise.
		XmlElement elt = new XmlElement(iQName, iLocalName, iUri, locator == null ? 0 : locator.getLineNumber());
		for (int i = 0; i < iAttributes.getLength(); i++) {
			elt.getAttributes().add(new XmlAttribute(iAttributes.getQName(i), iAttributes.getLocalName(i),
					iAttributes.getURI(i), iAttributes.getValue(i)));
		}
		if (stack.isEmpty())
			root = elt;
		else
			((XmlElement) stack.get(stack.size() - 1)).getChildren().add(elt);
		stack.add(elt);
	}

	public void endElement(String iUri, String iLocalName, String iQName) {
		flushText();
		stack.remove(stack.size() - 1);
	}

	public void characters(char[] iChars, int iStart, int iLength) {
		text.append(iChars, iStart, iLength);
	}

	/**
	 * Adjacent character events (text, CDATA, entities) make one text child.
	 */
	private void flushText() {
		if (text.length() > 0 && !stack.isEmpty())
			((XmlElement) stack.get(stack.size() - 1)).getChildren().add(text.toString());
		text.setLength(0);
	}
}

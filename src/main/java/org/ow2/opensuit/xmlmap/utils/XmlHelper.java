/*
 * Serializes a DOM document through a default JAXP identity transformer as indented UTF-8 text on
 * a stream the caller owns, which it flushes but leaves open.
 */
package org.ow2.opensuit.xmlmap.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * DOM helpers.
 */
public class XmlHelper {

	/**
	 * Writes the document to the stream as indented UTF-8 XML. The stream is flushed, not closed.
	 */
	public static void serializeXml(Document iDocument, OutputStream iOutput)
			throws TransformerFactoryConfigurationError, TransformerException, UnsupportedEncodingException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// The indent width of two spaces is set through the Apache output property, because INDENT
		// alone only asks for indentation and does not fix how wide it is.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		transformer.transform(new DOMSource(iDocument), new StreamResult(iOutput));
		try {
			iOutput.flush();
		} catch (IOException e) {
			// A failing flush is wrapped, so callers only have to handle the TransformerException
			// type the method already declares.
			throw new TransformerException(e);
		}
	}
}

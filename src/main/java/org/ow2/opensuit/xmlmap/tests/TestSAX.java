/*
 * Streams one XML file through a namespace-aware SAX parser and prints one line per parse event,
 * tagged with the parser's line and column when known. main turns a fixed file path into a URL and
 * calls instantiate, which keeps the URL and runs instantiateMainDoc. That method opens the
 * stream, sends every callback to the nested handler and closes the stream afterwards. Character
 * data prints nothing, while errors, fatal errors and warnings are printed and then handed to the
 * default handling.
 */
package org.ow2.opensuit.xmlmap.tests;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class TestSAX {

	public static void main(String[] iArgs) throws MalformedURLException, SAXException, IOException, ParserConfigurationException {
		File f = new File("C:/Dev/EclipseProj/samples/movies_db/src/main/webapp/WEB-INF/MoviesDBApp.xml");
		TestSAX.instantiate(f.toURL());
	}
	
	private URL _mainDoc;
	
	private TestSAX(URL iMainDocUrl) {
		_mainDoc = iMainDocUrl;
	}
	
	/**
	 * Parsing runs inside creation, so a malformed document or an unreadable URL makes this throw
	 * rather than return an instance.
	 */
	public static final TestSAX instantiate(URL iXmlFileUrl) throws SAXException, IOException, ParserConfigurationException {
		TestSAX doc = new TestSAX(iXmlFileUrl);
		doc.instantiateMainDoc();
		return doc;
	}
	
	private void instantiateMainDoc() throws SAXException, IOException, ParserConfigurationException {
		InputStream in = _mainDoc.openStream();
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		parserFactory.setNamespaceAware(true);
		SAXParser parser = parserFactory.newSAXParser();
		try {
			parser.parse(in, new SAXHandler(this));
		} finally {
			in.close();
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	
	private static class SAXHandler extends DefaultHandler {
		private Vector infoAncestors;
		/**
		 * Stays null until the parser supplies a locator through setDocumentLocator, and until
		 * then trace prints "[?]" instead of a position.
		 */
		private Locator locator;
		final TestSAX outer;
		
		private SAXHandler(TestSAX sax) {
			outer = sax;
			locator = null;
			infoAncestors = new Vector();
		}
		
		public void setDocumentLocator(Locator iLocator) {
			locator = iLocator;
		}

		private void trace(String iMessage) {
			if (locator == null)
				System.out.println("[?] " + iMessage);
			else
				System.out.println("[l" + locator.getLineNumber() 
						+ " c" + locator.getColumnNumber() + "] " + iMessage);
		}
		
		public void startDocument() throws SAXException {
			trace("startDocument()");
		}
		
		public void endDocument() throws SAXException {
			trace("endDocument()");
		}
		
		/**
		 * Prints only the namespace URI, local name and qualified name, and leaves attributes out.
		 * With namespaces on, a prefixed element x:a bound to a URI shows that URI, then a, then
		 * x:a.
		 */
		public void startElement(String iUri, String iLocalName, String iQuaName, Attributes iAttribs) throws SAXException {
			trace("startElement('" + iUri
						+ "', '" + iLocalName
						+ "', '" + iQuaName + "')");
		}

	    /**
	     * Text content is received but prints nothing, so traces show element structure only.
	     */
	    public void characters(char ch[], int start, int length) throws SAXException {
	    }

	    public void endElement(String iUri, String iLocalName, String iQuaName) throws SAXException {
	    	trace("endElement('" + iUri
						+ "', '" + iLocalName
						+ "', '" + iQuaName + "')");
	    }

	    /**
	     * Reported because the factory is namespace-aware; SAX delivers each mapping before the
	     * startElement of the element that declares it.
	     */
	    public void startPrefixMapping(String iPrefix, String iUri) throws SAXException {
	    	trace("startPrefixMapping('" + iPrefix
						+ "', '" + iUri + "')");
	    }
	    
	    public void endPrefixMapping(String iPrefix) throws SAXException {
	    	trace("endPrefixMapping('" + iPrefix + "')");
	    }


		/** Receive notification of ignorable whitespace in element content.
		 */
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
			// Prints only the number of whitespace characters, not the characters themselves.
			trace("ignorableWhitespace(): " + length);
		}
		

		/** Receive notification of a processing instruction.
		 */
		public void processingInstruction(String target, String data) throws SAXException {
			trace("processingInstruction('" + target
						+ "', '" + data + "')");
		}
		

		/** Receive notification of a skipped entity.
		 */
		public void skippedEntity(String name) throws SAXException {
			trace("skippedEntity('" + name + "')");
		}
	    

		/** Receive notification of a notation declaration event.
		 */
		public void notationDecl(String iName, String iPublicId, String iSystemId) throws SAXException {
			trace("notationDecl('" + iName
							+ "', '" + iPublicId
							+ "', '" + iSystemId + "')");
			
			super.notationDecl(iName, iPublicId, iSystemId);
		}
	    

		/** Receive notification of an unparsed entity declaration event.
		 */
		public void unparsedEntityDecl(String iName, String iPublicId, String iSystemId, String iNotationName) throws SAXException {
			trace("unparsedEntityDecl('" + iName
							+ "', '" + iPublicId
							+ "', '" + iSystemId + "')");
			
			super.unparsedEntityDecl(iName, iPublicId, iSystemId, iNotationName);
		}
	    

		/** Receive notification of a recoverable parser error. */
		public void error(SAXParseException e) throws SAXException {
			trace("error('" + e.getMessage() + "')");
			// DefaultHandler ignores recoverable errors, so parsing continues after the trace.
			super.error(e);
		}
		

		/** Report a fatal XML parsing error. */
		public void fatalError(SAXParseException e) throws SAXException {
			trace("fatalError('" + e.getMessage() + "')");
			// DefaultHandler rethrows the exception here, so parsing stops and the exception
			// reaches the caller of instantiate after the stream is closed.
			super.fatalError(e);
		}
		

		/** Receive notification of a parser warning. */
		public void warning(SAXParseException e) throws SAXException {
			trace("warning('" + e.getMessage() + "')");
			// Warnings are ignored by default, so parsing continues.
			super.warning(e);
		}
		
	}

	////////////////////////////////////////////////////////////////////////////
}

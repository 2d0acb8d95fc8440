/*
 * Renders XML files as HTML pages that show the source text, with colored spans for elements,
 * attribute names and values, comments and text. main resolves either a single file or a directory
 * tree, along with the output locations. format(File, File) opens the files, and
 * format(InputStream, OutputStream) runs a SAX parse whose handler writes markup through the
 * shared writer field, between the header from openHtml and the footer from closeHtml. The handler
 * holds back each start tag until the next event shows whether the element has content, so empty
 * elements print as <x/>.
 */
package org.ow2.opensuit.xmlmap.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class XML2HTML {

	public static void main(String[] iArgs) throws ParserConfigurationException, SAXException, IOException {
		if (iArgs.length < 1) {
			System.out.println("Usage: XML2HTML <input xml file or dir> [output file or dir]");
			return;
		}
		
		File inXmlFile = new File(iArgs[0]);
		if (!inXmlFile.exists()) {
			System.out.println("File [" + iArgs[0] + "] not found.");
			return;
		}

		// Used only by the directory branch below; for a directory input it is the input itself.
		File inXmlDir = (inXmlFile.isDirectory()) ? inXmlFile : inXmlFile.getParentFile();
		
		File outHtmlFile = null;
		if (iArgs.length > 1)
			outHtmlFile = new File(iArgs[1]);
		
		if (inXmlFile.isFile()) {
			// Dots in the name become underscores and ".html" is added, so "app.xml" gives
			// "app_xml.html". The page goes beside the input, or inside the second argument if
			// that is an existing directory; any other second argument is taken as the output
			// file.
			if (outHtmlFile == null)
				outHtmlFile = new File(inXmlFile.getParentFile(), inXmlFile.getName().replace('.', '_') + ".html");
			else
			if (outHtmlFile.exists() && outHtmlFile.isDirectory())
				outHtmlFile = new File(outHtmlFile, inXmlFile.getName().replace('.', '_') + ".html");
			new XML2HTML().format(inXmlFile, outHtmlFile);
		}
		else {
			// With no usable output directory, pages are written next to their XML files. A second
			// argument that does not exist is first created as a directory.
			File outHtmlDir = inXmlDir;
			if (outHtmlFile != null) {
				if (!outHtmlFile.exists())
					outHtmlFile.mkdirs();
				if (outHtmlFile.exists() && outHtmlFile.isDirectory())
					outHtmlDir = outHtmlFile;
			}
			
			new XML2HTML().recurFormat(inXmlDir, outHtmlDir);
		}
	}
	
	/**
	 * Walks the tree depth first and mirrors each subdirectory under outHtmlDir. Only names ending
	 * in ".xml" are converted, and a failure in one file goes to stderr without stopping the
	 * others. listFiles gives null for a directory it cannot read, which is then skipped.
	 */
	private void recurFormat(File inXmlDir, File outHtmlDir) {
		File[] files = inXmlDir.listFiles();
		if (files != null) {
			for (int i = 0 ; i < files.length ; i++) {
				File f = files[i];
				if (f.isDirectory())
					recurFormat(f, new File(outHtmlDir, f.getName()));
				else {
					if (f.getName().endsWith(".xml")) {
						File outHtmlFile = new File(outHtmlDir, f.getName().replace('.', '_') + ".html");
						try {
							format(f, outHtmlFile);
						}
						catch (Exception e) {
							System.err.println("Error occured while formatting file " + f);
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	private void format(File inXmlFile, File outHtmlFile) 
	throws FileNotFoundException, ParserConfigurationException, SAXException, IOException {
		// Creating the parent directories lets recursive runs write into mirrored subdirectories
		// that do not exist yet.
		File outHtmlParent = outHtmlFile.getParentFile();
		if (outHtmlParent != null)
			outHtmlParent.mkdirs();
		// The files are closed even when the parse fails or the output cannot be opened.
		try (InputStream input = new FileInputStream(inXmlFile); OutputStream output = new FileOutputStream(outHtmlFile)) {
			format(input, output);
		}
	}
	
	/**
	 * The writer field must be set before the parse, because the handler prints through
	 * outer.writer. The header, the parsed content and the footer are then written in that order.
	 */
	public void format(InputStream input, OutputStream output) 
	throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		parserFactory.setNamespaceAware(true);
		// Namespace declarations are reported as attributes, so they are rendered as written.
		parserFactory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
		SAXParser parser = parserFactory.newSAXParser();
		
		writer = new PrintWriter(output);

		SAXHandler handler = new SAXHandler(this, writer);
		
		// Registering the handler as the lexical handler is what delivers comment and CDATA
		// events; without it, comments and CDATA markers would not appear in the page.
		parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);

		openHtml();
		
		parser.parse(input, handler);
		
		closeHtml();

		writer.flush();
		writer.close();

		input.close();
	}

	private void openHtml() {
		writer.println("<html>");
		writer.println("<head>");
		writer.println("</head>");
		writer.println("<style type='text/css'>");
		writer.println("pre.XML {");
		writer.println("	font-family: courier;");
		writer.println("	font-size: 9pt;");
		writer.println("	background-color: #FFFFFF;");
		writer.println("}");
		writer.println("span.Element {");
		writer.println("	color: #3F7F7F;");
		writer.println("}");
		writer.println("span.AttrName {");
		writer.println("	color: #7F007F;");
		writer.println("}");
		writer.println("span.AttrValue {");
		writer.println("	color: #2A00FF;");
		writer.println("}");
		writer.println("span.Comment {");
		writer.println("	color: #3F5FBF;");
		writer.println("}");
		writer.println("span.Text {");
		writer.println("	color: #000000;");
		writer.println("}");
		writer.println("</style>");
		writer.println("<body>");
		writer.println("<pre class='XML'>");
	}
	
	private void closeHtml() {
		writer.println("</pre>");
		writer.println("</body>");
		writer.println("</html>");
	}
	
	/**
	 * Shared by openHtml, closeHtml and the handler, and reassigned on each call to
	 * format(InputStream, OutputStream), so one instance can render only one stream at a time.
	 */
	private PrintWriter writer;
	
	////////////////////////////////////////////////////////////////////////////

	public static String encode2HTML(char[] iText, int iStartChar, int iNbChars, boolean iNBSP) {
		StringBuffer sb = new StringBuffer(iNbChars);
		for (int i = 0 ; i < iNbChars ; i++) {
			char c = iText[iStartChar + i];
			if (iNBSP && c == ' ')
				sb.append("&nbsp;");
			else
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '\'': sb.append("&#39;"); break;
			case '"': sb.append("&quot;"); break;
			case '\r': break; // skip
			case '\n': sb.append("\n"); break;
			case '\t': sb.append("    "); break;
			default: sb.append(c);
			}
		}
		
		return sb.toString();
	}

	////////////////////////////////////////////////////////////////////////////
	
	private static class SAXHandler 
	extends DefaultHandler implements LexicalHandler {

		/**
		 * A start tag that has been received but not yet written; null when nothing is pending.
		 */
		private Element openedElt;
		private PrintWriter htmlOutput;
		private Locator locator;
		final XML2HTML outer;
		
		public SAXHandler(XML2HTML iOuter, PrintWriter iHtmlOutput) {
			outer = iOuter;
			locator = null;
			htmlOutput = iHtmlOutput;
		}
		public void setDocumentLocator(Locator iLoc) {
			locator = iLoc;
		}
		private void trace(String iMessage) {
			// tracing is disabled
		}
		public void startDocument() throws SAXException {
			trace("startDocument()");
		}
		public void endDocument() throws SAXException {
			trace("endDocument()");
		}
		/**
		 * Returns false when no start tag is pending, which tells endElement to print a separate
		 * closing tag. A tag with content leaves its Element span open, so children and text nest
		 * inside it until endElement closes it; a self-closing tag closes the span at once.
		 * Attribute values are escaped, so a="x<y" prints as a="x&lt;y".
		 */
		private boolean flushElement(boolean iClosed) {
			if (openedElt == null)
				return false;

			outer.writer.print("<span class='Element'>");
				outer.writer.print("&lt;");
				outer.writer.print(openedElt.name);
			if (openedElt.attribs != null)
				for (int i = 0 ; i < openedElt.attribs.getLength() ; i++) {
					outer.writer.print(" ");
					outer.writer.print("<span class='AttrName'>");
						outer.writer.print(openedElt.attribs.getQName(i));
					outer.writer.print("</span>");
					outer.writer.print("=");
					outer.writer.print("<span class='AttrValue'>");
						outer.writer.print("\"");
						String value = openedElt.attribs.getValue(i);
						outer.writer.print(encode2HTML(value.toCharArray(), 0, value.length(), false));
						outer.writer.print("\"");
					outer.writer.print("</span>");
				}
			if (iClosed) {
					outer.writer.print("/&gt;");
				outer.writer.print("</span>");
			}
			else
				outer.writer.print("&gt;");
					
			openedElt = null;
			return true;
		}
		/**
		 * Any pending parent tag is written first as a tag with content, since a child element
		 * proves it is not empty.
		 */
		public void startElement(String iUri, String iLocalName, String iQuaName, Attributes iAttribs) throws SAXException {
			trace("startElement('" + iUri + "', '" + iLocalName + "', '" + iQuaName + "')");
			flushElement(false);
			openedElt = new Element(iUri, iLocalName, iQuaName, iAttribs);
		}
		public void characters(char ch[], int start, int length) throws SAXException {
			trace("characters: \"" + new String(ch, start, length) + "\" (" + length + ")");
			flushElement(false);
			
			// Whitespace-only runs, such as indentation, get no Text span and stay uncolored.
			boolean hasText = !isWhitespaces(ch, start, length);
			if (hasText)
				htmlOutput.write("<span class='Text'>");
			
			htmlOutput.write(encode2HTML(ch, start, length, false));
			
			if (hasText)
				htmlOutput.write("</span>");
		}
		/**
		 * Also returns true for a zero-length run.
		 */
		private boolean isWhitespaces(char[] iText, int iStartChar, int iNbChars) {
			for (int i = 0 ; i < iNbChars ; i++)
				if (!Character.isWhitespace(iText[(i + iStartChar)]))
					return false;
			return true;
		}
		public void endElement(String iUri, String iLocalName, String iQuaName) throws SAXException {
			trace("endElement('" + iUri + "', '" + iLocalName + "', '" + iQuaName + "')");
			// A still-pending start tag means the element had no content, so it was printed as
			// self-closing; otherwise a closing tag with the qualified name is written and closes
			// the span opened by the start tag.
			if (!flushElement(true)) {
				outer.writer.print("&lt;/");
					outer.writer.print(iQuaName);
					outer.writer.print("&gt;");
				outer.writer.print("</span>");
			}
		}
		public void startPrefixMapping(String iPrefix, String iUri) throws SAXException {
	    	trace("startPrefixMapping('" + iPrefix
						+ "', '" + iUri + "')");
	    }
	    public void endPrefixMapping(String iPrefix) throws SAXException {
	    	trace("endPrefixMapping('" + iPrefix + "')");
	    }
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
			trace("ignorableWhitespace(): " + length);
			flushElement(false);
			// Written escaped, so indentation between elements is kept in the page.
			htmlOutput.write(encode2HTML(ch, start, length, false));
		}
		public void processingInstruction(String target, String data) throws SAXException {
			trace("processingInstruction('" + target
						+ "', '" + data + "')");
		}
		public void skippedEntity(String name) throws SAXException {
			trace("skippedEntity('" + name + "')");
		}
		public void notationDecl(String iName, String iPublicId, String iSystemId) throws SAXException {
			trace("notationDecl('" + iName
							+ "', '" + iPublicId
							+ "', '" + iSystemId + "')");
			super.notationDecl(iName, iPublicId, iSystemId);
		}
		public void unparsedEntityDecl(String iName, String iPublicId, String iSystemId, String iNotationName) throws SAXException {
			trace("unparsedEntityDecl('" + iName
							+ "', '" + iPublicId
							+ "', '" + iSystemId + "')");
			super.unparsedEntityDecl(iName, iPublicId, iSystemId, iNotationName);
		}
		public void error(SAXParseException e) throws SAXException {
			trace("error('" + e.getMessage() + "')");
			super.error(e);
		}
		public void fatalError(SAXParseException e) throws SAXException {
			trace("fatalError('" + e.getMessage() + "')");
			super.fatalError(e);
		}
		public void warning(SAXParseException e) throws SAXException {
			trace("warning('" + e.getMessage() + "')");
			super.warning(e);
		}
		/**
		 * Comment text is escaped and wrapped in a Comment span together with its delimiters.
		 */
		public void comment(char[] ch, int start, int length) throws SAXException {
			trace("comment: [" + new String(ch, start, length) + "]");
			flushElement(false);
			outer.writer.print("<span class='Comment'>&lt;!--");
			outer.writer.print(encode2HTML(ch, start, length, false));
			outer.writer.print("--&gt;</span>");
		}
		public void startCDATA() throws SAXException {
			trace("startCDATA");
			flushElement(false);
			// Only the markers are printed here; the section's text arrives through characters and
			// is escaped there.
			outer.writer.print("&lt;![CDATA[");
		}
		public void endCDATA() throws SAXException {
			trace("endCDATA");
			flushElement(false);
			outer.writer.print("]]&gt;");
		}
		/**
		 * DTD and entity boundaries produce no output.
		 */
		public void startDTD(String name, String publicId, String systemId) throws SAXException {
			trace("startDTD");
		}
		public void endDTD() throws SAXException {
			trace("endDTD");
		}
		public void startEntity(String name) throws SAXException {
			trace("startEntity: " + name);
		}
		public void endEntity(String name) throws SAXException {
			trace("endEntity: " + name);
		}
		
	}
	
	/**
	 * Holds a start tag until flushElement decides whether it is written as an open or a
	 * self-closing tag.
	 */
	private static class Element {
		String uri, localName, name;
		Attributes attribs;
		public Element(String iUri, String iLocalName, String iQuaName, Attributes iAttribs) {
			uri = iUri;
			localName = iLocalName;
			name = iQuaName;
			// The parser reuses its Attributes object for the next element: keep a copy.
			attribs = new AttributesImpl(iAttribs);
		}
	}
}

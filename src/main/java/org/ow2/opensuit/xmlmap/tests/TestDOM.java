/*
 * Parses one XML file into a namespace-aware DOM document and prints the document's string form;
 * main turns a fixed file path into a URL and passes it to instantiate, which stores it and then
 * parses.
 */
package org.ow2.opensuit.xmlmap.tests;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class TestDOM {

	public static void main(String[] iArgs) throws MalformedURLException, SAXException, IOException, ParserConfigurationException {
		File f = new File("E:/temp/MoviesDBApp_ko.xml");
		TestDOM.instantiate(f.toURL());
	}
	
	private URL _mainDoc;
	
	private TestDOM(URL iMainDocUrl) {
		_mainDoc = iMainDocUrl;
	}
	
	/**
	 * Creating and parsing happen together, so a read or parse failure comes back as an exception
	 * and no instance is returned.
	 */
	public static final TestDOM instantiate(URL iXmlFileUrl) throws SAXException, IOException, ParserConfigurationException {
		TestDOM doc = new TestDOM(iXmlFileUrl);
		doc.instantiateMainDoc();
		return doc;
	}
	
	private void instantiateMainDoc() throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
		parserFactory.setNamespaceAware(true);
		DocumentBuilder parser = parserFactory.newDocumentBuilder();
		Document doc = parser.parse(_mainDoc.toExternalForm());
		
		System.out.println("doc: " + doc);
	}
}

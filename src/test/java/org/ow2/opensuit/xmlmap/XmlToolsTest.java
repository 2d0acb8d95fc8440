/*
 * Runs command-line tools. XML2HTML is run in folder mode and single-file mode on a small XML
 * sample, and two tracing tools parse files at fixed paths and print what they see to standard
 * output.
 */
package org.ow2.opensuit.xmlmap;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.opensuit.xmlmap.tests.TestDOM;
import org.ow2.opensuit.xmlmap.tests.TestSAX;
import org.ow2.opensuit.xmlmap.utils.XML2HTML;

public class XmlToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The sample packs a namespaced attribute, a comment, an empty element, an entity and a CDATA
	 * section into one document.
	 */
	private static final String XML = "<?xml version=\"1.0\"?>\n<a x=\"1\" xmlns:p=\"urn:p\" p:z=\"3\"><!-- note --><b y=\"2\"/><c>t &amp; <![CDATA[<d>]]></c></a>";

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void xml2htmlRendersFileAndFolderTree() throws Exception {
		File in = tmp.newFolder("in");
		new File(in, "sub").mkdir();
		Files.write(new File(in, "sub/doc.xml").toPath(), XML.getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "out");
		XML2HTML.main(new String[] { in.getPath(), out.getPath() });
		// Folder mode keeps the input's subfolder and names the page after the file with its dot
		// replaced, so sub/doc.xml becomes sub/doc_xml.html.
		String html = read(new File(out, "sub/doc_xml.html"));
		assertTrue(html, html.contains("&lt;a <span class='AttrName'>x</span>=<span class='AttrValue'>\"1\"</span> <span class='AttrName'>xmlns:p</span>="
				+ "<span class='AttrValue'>\"urn:p\"</span> <span class='AttrName'>p:z</span>=<span class='AttrValue'>\"3\"</span>&gt;"));
		assertTrue(html, html.contains("&lt;b <span class='AttrName'>y</span>=<span class='AttrValue'>\"2\"</span>/&gt;"));
		assertTrue(html, html.contains("<span class='Comment'>&lt;!-- note --&gt;</span>"));
		assertTrue(html, html.contains("&amp;</span> &lt;![CDATA[<span class='Text'>&lt;d&gt;</span>]]&gt;&lt;/c&gt;"));

		// With one argument, the page is written beside the input and must equal the folder-mode
		// page.
		XML2HTML.main(new String[] { new File(in, "sub/doc.xml").getPath() });
		assertEquals(html, read(new File(in, "sub/doc_xml.html")));
	}

	/** TestDOM and TestSAX read fixed paths, relative to the working directory on this system. */
	@Test
	public void traceToolsParseTheirFiles() throws Exception {
		File dom = new File("E:/temp/MoviesDBApp_ko.xml");
		File sax = new File("C:/Dev/EclipseProj/samples/movies_db/src/main/webapp/WEB-INF/MoviesDBApp.xml");
		// C: may be the README's link to this repository: neither it nor E: is written or deleted.
		assumeFalse(new File("C:").exists() || new File("E:").exists());
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for (File f : new File[] { dom, sax }) {
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), "<m:r xmlns:m=\"urn:m\">\n<m:s/></m:r>".getBytes(StandardCharsets.UTF_8));
			}
			System.setOut(new PrintStream(out, true));
			TestDOM.main(new String[0]);
			TestSAX.main(new String[0]);
		} finally {
			System.setOut(stdout);
			deleteTree(new File("E:"));
			deleteTree(new File("C:"));
		}
		String trace = out.toString();
		assertTrue(trace, trace.startsWith("doc: [#document: null]"));
		assertTrue(trace, trace.contains("startPrefixMapping('m', 'urn:m')"));
		// The second line is "<m:s/></m:r>". The start tag covers columns 1 to 6, so the locator
		// reports column 7, just past it.
		assertTrue(trace, trace.contains("[l2 c7] startElement('urn:m', 's', 'm:s')"));
		assertTrue(trace, trace.contains("endDocument()"));
	}

	/**
	 * Children go before their parent because File.delete removes only empty directories;
	 * listFiles gives null for a plain file, which ends the descent.
	 */
	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				deleteTree(child);
		f.delete();
	}
}

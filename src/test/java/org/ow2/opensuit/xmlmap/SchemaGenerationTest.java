/*
 * Checks that the generators turn annotated model packages into XML Schema files and linked HTML
 * pages. One test writes a core schema and an ext schema that imports it. It validates a mixed
 * core/ext document against them, loads the same document with the instantiator, and checks that
 * three altered copies are rejected. Two tests run the documentation generator on a package and
 * check page names, key page text and that every relative link resolves.
 */
package org.ow2.opensuit.xmlmap;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.opensuit.xmlmap.xsdmodel.core.Container;
import org.xml.sax.SAXException;

public class SchemaGenerationTest {

	private static final String CORE = "org.ow2.opensuit.xmlmap.xsdmodel.core";
	private static final String EXT = "org.ow2.opensuit.xmlmap.xsdmodel.ext";
	private static final String SAMPLE = "org.ow2.opensuit.samples.movies_db.xml";

	/** Core elements holding ext elements (through the importable IPart) and the reverse. */
	private static final String MODEL = "<core:Container xmlns:core=\"xmlmap://" + CORE + "\" xmlns:ext=\"xmlmap://" + EXT + "\">\n"
			+ "  <Title>Shapes &amp; <![CDATA[<more>]]></Title>\n"
			+ "  <core:Box Name=\"b\" Size=\"2\" Kind=\"SMALL\">text</core:Box>\n"
			+ "  <ext:Group>\n"
			+ "    <Main><core:Box Name=\"m\"/></Main>\n"
			+ "    <ext:Circle Radius=\"1.5\" Tone=\"DARK\" Kind=\"LARGE\"/>\n"
			+ "    <ext:Import_ File=\"part.xml\"/>\n"
			+ "  </ext:Group>\n"
			+ "  <core:Import_ File=\"part.xml\"/>\n"
			+ "</core:Container>\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String read(File iFile) throws Exception {
		return new String(Files.readAllBytes(iFile.toPath()), StandardCharsets.UTF_8);
	}

	private File write(String iName, String iText) throws Exception {
		File f = new File(tmp.getRoot(), iName);
		Files.write(f.toPath(), iText.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void xsdGeneratorWritesSchemasThatValidateModels() throws Exception {
		File core = new File(tmp.getRoot(), "core.xsd");
		File ext = new File(tmp.getRoot(), "ext.xsd");
		// Arguments are the output path, then the package. The second run adds a schema path and
		// package pair so ext types can refer to core ones; the assertion checks that this
		// reference is written as a bare file name, relative to ext.xsd in the same folder.
		XsdGenerator.main(new String[] { core.getPath(), CORE });
		XsdGenerator.main(new String[] { ext.getPath(), EXT, core.getPath(), CORE });
		assertTrue(read(ext).contains("schemaLocation=\"core.xsd\""));
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		factory.newSchema(core);
		Schema schema = factory.newSchema(ext);

		// Both Import_ elements in MODEL name part.xml, so the file must exist beside model.xml
		// before validating and loading. Its Circle sets Radius, which Circle declares without
		// required=false.
		write("part.xml", "<ext:Circle xmlns:ext=\"xmlmap://" + EXT + "\" Radius=\"3\"/>");
		File model = write("model.xml", MODEL);
		schema.newValidator().validate(new StreamSource(model));
		// The instantiator accepts the same model.
		XmlInstantiator doc = XmlInstantiator.instantiate(model.toURI().toURL(), type -> null);
		StringWriter messages = new StringWriter();
		doc.dumpMessages(1, new PrintWriter(messages));
		assertEquals("", messages.toString());
		// Title is a named child, not a part. The parts are the core Box, the ext Group and the
		// Circle brought in by the core Import_, which makes 3. Group's own Import_ counts inside
		// Group.
		assertEquals(3, ((Container) doc.getRoot()).parts.length);

		// Each copy breaks one rule: an attribute Circle does not declare, a tag no class maps,
		// and a Circle placed where Main expects a Shape, which Circle does not extend.
		assertInvalid(schema, MODEL.replace("Radius=\"1.5\"", "Radius=\"1.5\" Color=\"red\""));
		assertInvalid(schema, MODEL.replace("<Title>", "<core:Unknown/><Title>"));
		assertInvalid(schema, MODEL.replace("<Main>", "<Main><ext:Circle Radius=\"1\"/>"));
	}

	/**
	 * fail throws an AssertionError, not a SAXException, so a document that validates escapes the
	 * catch and fails the test.
	 */
	private static void assertInvalid(Schema iSchema, String iModel) throws Exception {
		try {
			iSchema.newValidator().validate(new StreamSource(new StringReader(iModel)));
			fail("valid: " + iModel);
		} catch (SAXException e) {
			// expected
		}
	}

	@Test
	public void docGeneratorWritesLinkedPages() throws Exception {
		// A package's pages go in a folder named after it, while its index sits one level up in
		// the output root, hence the ../ prefix.
		File out = tmp.newFolder("doc");
		DocGenerator.main(new String[] { out.getPath(), CORE });
		File dir = new File(out, CORE);
		String[] pages = { "../" + CORE + "_index.html", "overview-frame.html", "allclasses-frame.html",
				"package-frame.html", "overview-summary.html", "IPart.html", "Shape.html", "Box.html",
				"Container.html", "Kind.html", "Label.html" };
		for (String page : pages)
			assertTrue(page, new File(dir, page).isFile());
		assertLinksResolve(out);

		// (?s) lets . span line breaks, so each pattern only checks that its pieces appear in this
		// order somewhere on the page.
		assertTrue(read(new File(dir, "IPart.html")).matches("(?s).*Substitution Group.*Known Implementing.*Box\\.html.*"));
		assertTrue(read(new File(dir, "Shape.html")).matches("(?s).*abstract Element.*Box\\.html.*Name.*"));
		String box = read(new File(dir, "Box.html"));
		assertTrue(box, box.matches("(?s).*Shape\\.html.*Textual Content.*Attributes.*Size.*Kind\\.html.*"));
		assertFalse(box, box.contains("null"));
		assertTrue(read(new File(dir, "Container.html")).matches("(?s).*Named Children.*Title.*Direct Children.*"));
		String kind = read(new File(dir, "Kind.html"));
		assertTrue(kind, kind.matches("(?s).*Enumeration Kind.*SMALL.*A small one\\..*LARGE.*"));
		assertFalse(kind, kind.contains("null"));
	}

	@Test
	public void docGeneratorListsSampleEnumerationItems() throws Exception {
		File out = tmp.newFolder("doc");
		DocGenerator.main(new String[] { out.getPath(), SAMPLE });
		assertLinksResolve(out);
		String page = read(new File(out, SAMPLE + "/SearchEngines.html"));
		assertTrue(page, page.matches("(?s).*Enumeration SearchEngines.*ALLOCINE.*IMDB.*ALLMOVIE.*"));
		assertFalse(page, page.contains("null") || page.contains("Implementing"));
	}

	/** Every relative link of every page points at an existing file. */
	private static void assertLinksResolve(File iDir) throws Exception {
		// The group stops at a quote or a '#'. So href="Box.html#Size" is checked as Box.html, and
		// a pure anchor like "#top" yields an empty string, which is skipped below.
		Pattern link = Pattern.compile("(?i)(?:href|src)=\"([^\"#]*)");
		List<Path> files;
		try (java.util.stream.Stream<Path> walk = Files.walk(iDir.toPath())) {
			files = walk.filter(p -> p.toString().endsWith(".html")).collect(Collectors.toList());
		}
		for (Path file : files) {
			Matcher m = link.matcher(read(file.toFile()));
			while (m.find()) {
				// Links are resolved against the folder of the page holding them.
				if (!m.group(1).isEmpty() && !m.group(1).startsWith("http:"))
					assertTrue(file + " -> " + m.group(1), new File(file.getParent().toFile(), m.group(1)).exists());
			}
		}
	}
}

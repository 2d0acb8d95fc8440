/*
 * Loads the test model from classpath XML and checks its field values, ancestor links and one
 * initialization per item. It also checks that load errors name the file, line, class and
 * attribute. A serialize-and-reload round trip and an editor session (change, delete, add, retype,
 * save, reload) must both reach the expected model. One test checks that each mapping method
 * builds its element mappings from its own field population.
 */
package org.ow2.opensuit.xmlmap;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.opensuit.xmlmap.interfaces.IInstantiationContext;
import org.ow2.opensuit.xmlmap.mapping.FieldMapping;
import org.ow2.opensuit.xmlmap.mapping.IMappingMethod;
import org.ow2.opensuit.xmlmap.testmodel.Color;
import org.ow2.opensuit.xmlmap.testmodel.Engine;
import org.ow2.opensuit.xmlmap.testmodel.Item;
import org.ow2.opensuit.xmlmap.testmodel.Root;
import org.ow2.opensuit.xmlmap.testmodel.SpecialItem;

public class XmlMappingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The same lambda object is passed to every load, so assertSame on Item.context proves
	 * initialize receives it as its additional argument.
	 */
	private final IInstantiationContext context = type -> null;

	private static URL resource(String name) {
		return XmlMappingTest.class.getResource("/xmlmap/" + name);
	}

	/**
	 * A load counts as clean only when nothing is dumped at level 5 and no message exists at level
	 * 1.
	 */
	private Root load(URL url) throws Exception {
		XmlInstantiator doc = XmlInstantiator.instantiate(url, context);
		StringWriter out = new StringWriter();
		doc.dumpMessages(5, new PrintWriter(out));
		assertEquals("", out.toString());
		assertFalse(doc.hasMessages(1));
		return (Root) doc.getRoot();
	}

	private static void assertModel(Root root) {
		assertEquals("demo", root.name);
		assertEquals(3, root.count);
		assertSame(Color.GREEN, root.color);
		assertSame(Engine.FAST, root.engine);
		assertEquals("main", root.main.id);
		// The label holds & and <, so the round-trip test also shows the serializer escapes them.
		assertEquals("Hello & <world>", root.label.value);
		assertEquals(2, root.items.length);
		assertEquals("a", root.items[0].id);
		assertEquals("b", root.items[1].id);
		assertSame(root, root.items[1].root);
	}

	@Test
	public void instantiatesModelWithImport() throws Exception {
		Root root = load(resource("model.xml"));
		assertModel(root);
		for (Item item : new Item[] { root.main, root.items[0], root.items[1] }) {
			// A count of exactly 1 means initialize runs once per item, the Main child included.
			assertEquals(1, item.initCount);
			assertSame(context, item.context);
		}
	}

	@Test
	public void reportsErrorsWithFileAndLine() throws Exception {
		XmlInstantiator doc = XmlInstantiator.instantiate(resource("bad.xml"), context);
		assertTrue(doc.hasMessages(1));
		StringWriter out = new StringWriter();
		doc.dumpMessages(1, new PrintWriter(out));
		String dump = out.toString();
		assertTrue(dump, dump.matches("(?s).*bad\\.xml line 2 - [\\w.]+Root \\[Count\\]: Simple type attribute 'Count' could not be parsed\\..*"));
		assertTrue(dump, dump.matches("(?s).*bad\\.xml line 2 - [\\w.]+Root \\[Name\\]: Attribute 'Name' required\\..*"));
		assertTrue(dump, dump.matches("(?s).*bad\\.xml line 2 - .*No class found for tag 't:Unknown'\\..*"));
	}

	@Test
	public void serializedModelLoadsBack() throws Exception {
		XmlInstantiator doc = XmlInstantiator.instantiate(resource("model.xml"), context);
		Root root = (Root) doc.getRoot();
		// A null among collected children is left out.
		root.items = new Item[] { root.items[0], null, root.items[1] };
		File out = tmp.newFile("out.xml");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			XmlSerializer.serialize(doc.getSchemas(), root, stream);
		}
		assertModel(load(out.toURI().toURL()));
	}

	@Test
	public void mappingsAreKeptApartPerMappingMethod() {
		IMappingMethod noFields = new BindWithAnnotations() {
			protected void populateMappings(List iFields, List iFieldErrors, Class iClass, Class iExclusion) {
			}
		};
		// Root has four mapped attributes (Name, Count, Color, Engine) and one direct-children
		// field (Items), so 4 + 1 = 5; Main and Label fall outside these flags. The empty override
		// must then give 0, which fails if results built for the default method were reused for
		// the subclass.
		assertEquals(5, new BindWithAnnotations().getElementMappings(Root.class, true).getMappings(FieldMapping.ATTRIBUTE | FieldMapping.DIRECT_CHILD_ELT).length);
		assertEquals(0, noFields.getElementMappings(Root.class, true).getMappings(FieldMapping.ATTRIBUTE | FieldMapping.DIRECT_CHILD_ELT).length);
	}

	@Test
	public void editorEditsAndSaves() throws Exception {
		XmlEditor editor = new XmlEditor(context);
		editor.load(resource("model.xml"));
		Root root = (Root) editor.getRoot();
		FieldMapping[] attributes = editor.getSchemas().getElement(Root.class).getSchema().getMethod()
				.getElementMappings(Root.class, true).getMappings(FieldMapping.ATTRIBUTE);
		// Attribute mapping 0 is taken to be Name, which the saved name check confirms.
		editor.changeValues(root, new FieldMapping[] { attributes[0] }, new Object[] { "edited" });
		editor.delete(root.items[0]);
		Item added = new Item();
		added.id = "c";
		FieldMapping items = editor.getSchemas().getElement(Root.class).getSchema().getMethod()
				.getElementMappings(Root.class, true).getMappingByNameAndType("Items", FieldMapping.DIRECT_CHILD_ELT);
		editor.add(root, items, added);
		editor.changeType(root.main, SpecialItem.class);
		// add sets the ancestor field at once, before any save or reload.
		assertSame(root, added.root);

		File out = tmp.newFile("edited.xml");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			editor.save(stream);
		}
		Root saved = (Root) XmlInstantiator.instantiate(out.toURI().toURL(), context).getRoot();
		assertEquals("edited", saved.name);
		// Deleting a and adding c leaves b then c, and the retyped Main keeps its id.
		assertEquals("b", saved.items[0].id);
		assertEquals("c", saved.items[1].id);
		assertEquals(2, saved.items.length);
		assertTrue(saved.main instanceof SpecialItem);
		assertEquals("main", saved.main.id);
	}
}

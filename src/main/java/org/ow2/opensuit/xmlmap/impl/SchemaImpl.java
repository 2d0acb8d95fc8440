package org.ow2.opensuit.xmlmap.impl;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.XMLConstants;

import org.ow2.opensuit.xmlmap.BindWithAnnotations;
import org.ow2.opensuit.xmlmap.mapping.ElementMapping;
import org.ow2.opensuit.xmlmap.mapping.FieldMapping;
import org.ow2.opensuit.xmlmap.mapping.IMappingMethod;
import org.ow2.opensuit.xmlmap.schema.ISchema;
import org.ow2.opensuit.xmlmap.schema.ISchemaElement;
import org.ow2.opensuit.xmlmap.schema.SchemasManager;
import org.ow2.opensuit.xmlmap.utils.XsdHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A schema mapped with annotations on the classes of a Java package (and its sub-packages). Its
 * namespace is <code>xmlmap://&lt;package&gt;</code>; each annotated class is an element whose tag
 * is the class name relative to the package.
 */
public class SchemaImpl implements ISchema {

	/**
	 * Zero-length arrays used only to give toArray its result type.
	 */
	private static final ISchemaElement[] ELTS_ARRAY_TYPE = new ISchemaElement[0];
	private static final ISchema[] SCHEMAS_ARRAY_TYPE = new ISchema[0];
	private static final String XS = XMLConstants.W3C_XML_SCHEMA_NS_URI;
	private static final String XMLNS = XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
	/** Local name of the element replaced by the root of another document (see XmlInstantiator). */
	private static final String IMPORT_TAG = "Import_";

	private SchemasManager manager;
	private String name;
	private String locator;
	private String rootPackage;
	private IMappingMethod method = new BindWithAnnotations();
	/**
	 * Only classes that are elements are cached. Other classes are checked again on every
	 * getElement call.
	 */
	private LinkedHashMap class2Element = new LinkedHashMap();
	private boolean fullyBuilt;

	public SchemaImpl(SchemasManager iManager, String iName, String iLocator, String iRootPackage) {
		manager = iManager;
		name = iName;
		locator = iLocator;
		rootPackage = iRootPackage;
	}

	public String getName() {
		return name;
	}

	public String getLocator() {
		return locator;
	}

	public String getRootPackage() {
		return rootPackage;
	}

	/**
	 * Schemas built from annotations are not versioned.
	 */
	public String getVersion() {
		return null;
	}

	public String getNamespace() {
		return "xmlmap://" + rootPackage;
	}

	public IMappingMethod getMethod() {
		return method;
	}

	public boolean isFullyBuilt() {
		return fullyBuilt;
	}

	/**
	 * Returns the element of an annotated class of this schema's package, or null.
	 */
	public ISchemaElement getElement(Class iClass) {
		ISchemaElement elt = (ISchemaElement) class2Element.get(iClass);
		// The trailing "." keeps package a.b from matching a.bc.X, while sub-packages such as
		// a.b.sub.X still match.
		if (elt == null && iClass.getName().startsWith(rootPackage + ".")
				&& (method.isXmlElement(iClass) || method.isEnumeration(iClass) || method.isSimpleType(iClass)
						|| method.isSubstitutionGroup(iClass))) {
			elt = new SchemaElement(iClass);
			class2Element.put(iClass, elt);
		}
		return elt;
	}

	/**
	 * All the elements of the package, sorted by tag name; the class path is scanned first if it
	 * was not yet.
	 */
	public ISchemaElement[] getAllElements() {
		if (!fullyBuilt) {
			try {
				buildFromClassPath();
			} catch (Exception e) {
				// Only the elements met so far are known.
			}
		}
		ISchemaElement[] elts = (ISchemaElement[]) class2Element.values().toArray(ELTS_ARRAY_TYPE);
		// Sorted by tag, for example "Foo" before "sub.Bar", so the order does not depend on class
		// path scanning.
		Arrays.sort(elts, (e1, e2) -> e1.getTagName().compareTo(e2.getTagName()));
		return elts;
	}

	/**
	 * Scans the class loader's folders and jars for the classes of the package and its
	 * sub-packages, and declares an element for each annotated one.
	 */
	public void buildFromClassPath() throws Exception {
		// Set before scanning, so a failing scan is not retried; getAllElements ignores its
		// exception.
		fullyBuilt = true;
		String path = rootPackage.replace('.', '/');
		List classNames = new ArrayList();
		Enumeration urls = manager.getClassLoader().getResources(path);
		while (urls.hasMoreElements()) {
			URL url = (URL) urls.nextElement();
			if ("file".equals(url.getProtocol())) {
				// File URL paths are percent-encoded; decoding turns %20 into a space before File
				// is used.
				listClasses(new File(URLDecoder.decode(url.getPath(), "UTF-8")), rootPackage, classNames);
			} else if ("jar".equals(url.getProtocol())) {
				JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
				Enumeration entries = jar.entries();
				while (entries.hasMoreElements()) {
					String entry = ((JarEntry) entries.nextElement()).getName();
					// Jar entry names always use '/'. The trailing "/" keeps the scan to this
					// package and its sub-packages, and 6 is the length of ".class".
					if (entry.startsWith(path + "/") && entry.endsWith(".class"))
						classNames.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
				}
			}
		}
		for (int i = 0; i < classNames.size(); i++) {
			String className = (String) classNames.get(i);
			// Nested and anonymous classes have no tag name.
			if (className.indexOf('$') >= 0)
				continue;
			try {
				// false: the class is loaded without running its static initializers.
				getElement(Class.forName(className, false, manager.getClassLoader()));
			} catch (Throwable e) {
				// A class whose dependencies are missing is not part of the schema.
			}
		}
	}

	private static void listClasses(File iDir, String iPackage, List iClassNames) {
		File[] files = iDir.listFiles();
		// listFiles returns null when the path is not a readable directory.
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			String fileName = files[i].getName();
			if (files[i].isDirectory())
				listClasses(files[i], iPackage + "." + fileName, iClassNames);
			else if (fileName.endsWith(".class"))
				iClassNames.add(iPackage + "." + fileName.substring(0, fileName.length() - 6));
		}
	}

	/**
	 * The other declared schemas whose types this schema's elements refer to.
	 */
	public ISchema[] getUsedSchemas() {
		List used = new ArrayList();
		ISchemaElement[] elts = getAllElements();
		for (int i = 0; i < elts.length; i++) {
			List types = new ArrayList();
			FieldMapping[] mappings = method.getElementMappings(elts[i].getMappedClass(), true).getMappings(0);
			for (int j = 0; j < mappings.length; j++)
				types.add(mappings[j].getBaseClass());
			for (Class c = elts[i].getMappedClass().getSuperclass(); c != null; c = c.getSuperclass())
				types.add(c);
			types.addAll(Arrays.asList(elts[i].getMappedClass().getInterfaces()));
			for (int j = 0; j < types.size(); j++) {
				ISchema schema = manager.getDeclaringSchema((Class) types.get(j));
				// Compared by identity, so this schema is never listed; contains() keeps each used
				// schema once.
				if (schema != null && schema != this && !used.contains(schema))
					used.add(schema);
			}
		}
		return (ISchema[]) used.toArray(SCHEMAS_ARRAY_TYPE);
	}

	/**
	 * Writes this schema as a W3C XML Schema into the empty document. The target namespace is
	 * this schema's, with its name as prefix; each schema referred to is imported, located
	 * relative to this schema's locator (or as <code>&lt;prefix&gt;.xsd</code> beside it when it
	 * has none). Each concrete element class gives a global element and a complex type named
	 * after its tag: attributes from the attribute mappings, and a repeated choice of the allowed
	 * children (unqualified wrappers for named children, the implementing elements for collected
	 * ones, and a global <code>Import_</code> element). Enumerations and simple types give named
	 * simple types. A field typed with an importable substitution group accepts this schema's
	 * implementors and any element of another namespace (<code>##other</code>), so that schemas
	 * importing this one can add implementors.
	 */
	public void generateXSD(Document iDocument) {
		new XsdWriter(iDocument).write();
	}

	/**
	 * An annotated class of the schema.
	 */
	private class SchemaElement implements ISchemaElement {

		private Class mappedClass;

		SchemaElement(Class iClass) {
			mappedClass = iClass;
		}

		public ISchema getSchema() {
			return SchemaImpl.this;
		}

		public Class getMappedClass() {
			return mappedClass;
		}

		public String getTagName() {
			// For root package a.b and class a.b.sub.Foo this gives "sub.Foo"; a nested
			// a.b.Foo$Bar gives "Foo$Bar", which isNamed rejects.
			return mappedClass.getName().substring(rootPackage.length() + 1);
		}

		public int getType() {
			// Checked before isSubstitutionGroup, so a class that is both reports the enumeration
			// type.
			if (method.isEnumeration(mappedClass))
				return 1;
			if (method.isSubstitutionGroup(mappedClass))
				return 2;
			return 4;
		}

		public ISchemaElement getSuperType() {
			for (Class c = mappedClass.getSuperclass(); c != null; c = c.getSuperclass()) {
				// Only superclasses are searched, nearest first; interfaces are never a super
				// type.
				ISchemaElement elt = manager.getElement(c);
				if (elt != null)
					return elt;
			}
			return null;
		}

		public ISchemaElement[] getSubstitutionGroups() {
			List groups = new ArrayList();
			addSubstitutionGroups(mappedClass, groups);
			return (ISchemaElement[]) groups.toArray(ELTS_ARRAY_TYPE);
		}

		private void addSubstitutionGroups(Class iClass, List iGroups) {
			List supers = new ArrayList(Arrays.asList(iClass.getInterfaces()));
			if (iClass.getSuperclass() != null)
				supers.add(iClass.getSuperclass());
			for (int i = 0; i < supers.size(); i++) {
				Class c = (Class) supers.get(i);
				ISchemaElement elt = manager.getElement(c);
				// Reached through both interfaces and superclasses, so the same group can come by
				// several paths; contains() keeps it once.
				if (elt != null && elt.getType() == 2 && !iGroups.contains(elt))
					iGroups.add(elt);
				// Recurses whether or not c is an element, so groups higher up are still found.
				addSubstitutionGroups(c, iGroups);
			}
		}
	}

	/**
	 * Writes the XML Schema of this schema into a document.
	 */
	private class XsdWriter {

		private Document doc;
		private Element root;
		/** Schema -> prefix, in order of first use; every schema but this one is imported. */
		private LinkedHashMap prefixes = new LinkedHashMap();

		XsdWriter(Document iDocument) {
			doc = iDocument;
		}

		void write() {
			// A DOM document takes only one root element, so the document must be empty.
			root = (Element) doc.appendChild(doc.createElementNS(XS, "xs:schema"));
			root.setAttribute("targetNamespace", getNamespace());
			// Wrapper elements declared inside the complex types are then in no namespace.
			root.setAttribute("elementFormDefault", "unqualified");
			// Claimed first, so this schema gets its own name as prefix before any imported schema
			// can take it.
			prefix(SchemaImpl.this);
			Element importElt = add(root, "element", "name", IMPORT_TAG);
			add(add(importElt, "complexType"), "attribute", "name", "File", "type", "xs:string", "use", "required");
			ISchemaElement[] elts = getAllElements();
			for (int i = 0; i < elts.length; i++) {
				Class c = elts[i].getMappedClass();
				String tag = elts[i].getTagName();
				if (!isNamed(elts[i]))
					continue;
				if (method.isEnumeration(c)) {
					Element restriction = add(add(root, "simpleType", "name", tag), "restriction", "base",
							"xs:string");
					for (int j = 0; j < method.getNbOfEnumItems(c); j++)
						add(restriction, "enumeration", "value", method.getEnumItemName(c, j));
				} else if (method.isSimpleType(c)) {
					add(add(root, "simpleType", "name", tag), "restriction", "base",
							getTypeName(method.getBaseSimpleType(c)));
				} else if (method.isXmlElement(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
					writeElement(elts[i]);
				}
			}
			// getQName has already given prefixes while writing; this also covers used schemas
			// that were never referenced by QName.
			ISchema[] used = getUsedSchemas();
			for (int i = 0; i < used.length; i++)
				prefix(used[i]);
			// Imports come first in a schema; namespace declarations go on the root.
			Node first = root.getFirstChild();
			root.setAttributeNS(XMLNS, "xmlns:xs", XS);
			for (Iterator it = prefixes.keySet().iterator(); it.hasNext();) {
				ISchema schema = (ISchema) it.next();
				root.setAttributeNS(XMLNS, "xmlns:" + prefixes.get(schema), schema.getNamespace());
				if (schema != SchemaImpl.this) {
					Element imp = create("import", "namespace", schema.getNamespace(), "schemaLocation",
							getSchemaLocation(schema));
					root.insertBefore(imp, first);
				}
			}
		}

		private void writeElement(ISchemaElement iElt) {
			String tag = iElt.getTagName();
			add(root, "element", "name", tag, "type", getQName(iElt));
			Element type = add(root, "complexType", "name", tag);
			ElementMapping mapping = method.getElementMappings(iElt.getMappedClass(), true);
			// Content mappings allow text between the children.
			if (mapping.getMappings(FieldMapping.CONTENT).length > 0)
				type.setAttribute("mixed", "true");
			FieldMapping[] children = mapping.getMappings(FieldMapping.CHILD_ELT | FieldMapping.DIRECT_CHILD_ELT);
			if (children.length > 0) {
				Particles particles = new Particles();
				for (int i = 0; i < children.length; i++) {
					if (children[i].getType() == FieldMapping.DIRECT_CHILD_ELT)
						particles.addImplementors(children[i].getBaseClass());
					else
						particles.addWrapper(children[i]);
				}
				// Children may come in any order and any number.
				type.appendChild(particles.toChoice(0, Integer.MAX_VALUE));
			}
			List names = new ArrayList();
			FieldMapping[] attributes = mapping.getMappings(FieldMapping.ATTRIBUTE);
			for (int i = 0; i < attributes.length; i++) {
				// XSD forbids duplicate attribute names, so the first mapping with a name wins.
				if (names.contains(attributes[i].getName()))
					continue;
				names.add(attributes[i].getName());
				Element attribute = add(type, "attribute", "name", attributes[i].getName(), "type",
						getTypeName(attributes[i].getBaseClass()));
				if (attributes[i].isUseRequired())
					attribute.setAttribute("use", "required");
			}
		}

		/**
		 * The particles of a choice, without duplicates: refs to this schema's elements and
		 * unqualified wrappers, refs to other schemas' elements, and a ##other wildcard, which
		 * replaces the refs to other schemas (Unique Particle Attribution).
		 */
		private class Particles {

			private List keys = new ArrayList();
			private List local = new ArrayList();
			private List foreign = new ArrayList();
			private boolean any;

			void addImplementors(Class iBase) {
				boolean importable = method.isImportable(iBase);
				// Stays true once one importable base has been added.
				any |= importable;
				ISchemaElement[] elts = manager.getAllImplementors(iBase);
				for (int i = 0; i < elts.length; i++) {
					if (!isNamed(elts[i]) || !elts[i].getSchema().getMethod().isXmlElement(elts[i].getMappedClass()))
						continue;
					if (elts[i].getSchema() == SchemaImpl.this)
						addRef(local, getQName(elts[i]));
					else if (!importable)
						addRef(foreign, getQName(elts[i]));
				}
			}

			void addWrapper(FieldMapping iMapping) {
				// keys holds both wrapper names and ref QNames, so a second mapping with the same
				// name adds no second wrapper.
				if (keys.contains(iMapping.getName()))
					return;
				keys.add(iMapping.getName());
				Element wrapper = create("element", "name", iMapping.getName());
				Class base = iMapping.getBaseClass();
				if (XsdHelper.getSimpleType(base) != null || method.isEnumeration(base) || method.isSimpleType(base)) {
					wrapper.setAttribute("type", getTypeName(base));
				} else {
					Particles content = new Particles();
					content.addImplementors(base);
					int max = iMapping.getMaxOccurs();
					add(wrapper, "complexType").appendChild(
							content.toChoice(Math.max(0, Math.min(iMapping.getMinOccurs(), max)), max));
				}
				local.add(wrapper);
			}

			private void addRef(List iList, String iQName) {
				if (!keys.contains(iQName)) {
					keys.add(iQName);
					iList.add(create("element", "ref", iQName));
				}
			}

			Element toChoice(int iMin, int iMax) {
				// Import_ is allowed wherever a child is allowed. addRef keeps it from being added
				// twice if the choice is built again.
				addRef(local, prefix(SchemaImpl.this) + ":" + IMPORT_TAG);
				Element choice = create("choice");
				// XSD defaults minOccurs and maxOccurs to 1, so these are written only when they
				// differ.
				if (iMin != 1)
					choice.setAttribute("minOccurs", String.valueOf(iMin));
				if (iMax != 1)
					choice.setAttribute("maxOccurs", iMax == Integer.MAX_VALUE ? "unbounded" : String.valueOf(iMax));
				List particles = new ArrayList(local);
				if (any)
					particles.add(create("any", "namespace", "##other", "processContents", "strict"));
				else
					particles.addAll(foreign);
				for (int i = 0; i < particles.size(); i++)
					choice.appendChild((Node) particles.get(i));
				return choice;
			}
		}

		/**
		 * The XSD type of an attribute or simple content: a built-in type, a declared enumeration
		 * or simple type, or xs:string.
		 */
		private String getTypeName(Class iClass) {
			String builtIn = XsdHelper.getSimpleType(iClass);
			if (builtIn != null)
				return "xs:" + builtIn;
			ISchemaElement elt = manager.getElement(iClass);
			// Enumerations and simple types of any schema are referenced by QName, which registers
			// that schema's prefix and so its import. Other classes fall back to xs:string.
			if (elt != null && isNamed(elt)
					&& (elt.getSchema().getMethod().isEnumeration(iClass) || elt.getSchema().getMethod().isSimpleType(iClass)))
				return getQName(elt);
			return "xs:string";
		}

		private String getQName(ISchemaElement iElt) {
			return prefix(iElt.getSchema()) + ":" + iElt.getTagName();
		}

		/**
		 * The schema's prefix: its name when that is a free NCName, "ns&lt;n&gt;" otherwise.
		 */
		private String prefix(ISchema iSchema) {
			String prefix = (String) prefixes.get(iSchema);
			if (prefix == null) {
				prefix = iSchema.getName();
				// The name is tried first, then ns0, ns1, and so on. "xs" is taken by XML Schema,
				// prefixes starting with xml in any case are reserved, and a name with a space,
				// such as "my schema", gives ns0.
				for (int n = 0; prefix == null || !prefix.matches("[A-Za-z_][\\w.-]*") || prefix.equals("xs")
						|| prefix.toLowerCase().startsWith("xml") || prefixes.containsValue(prefix); n++)
					prefix = "ns" + n;
				prefixes.put(iSchema, prefix);
			}
			return prefix;
		}

		/**
		 * The location of an imported schema, relative to this schema's folder when both locators
		 * are file paths.
		 */
		private String getSchemaLocation(ISchema iSchema) {
			String location = iSchema.getLocator();
			// Without a locator the imported schema is expected beside this one as <prefix>.xsd.
			if (location == null)
				return prefix(iSchema) + ".xsd";
			// URLs, or an own locator that is missing, leave the location absolute as given.
			if (locator == null || locator.indexOf("://") >= 0 || location.indexOf("://") >= 0)
				return location;
			try {
				Path dir = Paths.get(locator).toAbsolutePath().getParent();
				// For example, locator schemas/a.xsd and location schemas/lib/b.xsd give
				// lib/b.xsd, always with '/' separators.
				return dir.relativize(Paths.get(location).toAbsolutePath()).toString().replace(File.separatorChar, '/');
			} catch (Exception e) {
				return location;
			}
		}

		private Element create(String iTag, String... iAttributes) {
			Element elt = doc.createElementNS(XS, "xs:" + iTag);
			// Attributes are name/value pairs; a trailing name without a value is ignored.
			for (int i = 0; i + 1 < iAttributes.length; i += 2)
				elt.setAttribute(iAttributes[i], iAttributes[i + 1]);
			return elt;
		}

		private Element add(Node iParent, String iTag, String... iAttributes) {
			return (Element) iParent.appendChild(create(iTag, iAttributes));
		}
	}

	/**
	 * Nested classes have no valid tag name (and are not scanned).
	 */
	private static boolean isNamed(ISchemaElement iElt) {
		// Nested classes have '$' in their tag, which is not a valid XML name.
		return iElt.getTagName().indexOf('$') < 0;
	}
}

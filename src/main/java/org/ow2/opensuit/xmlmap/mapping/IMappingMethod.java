package org.ow2.opensuit.xmlmap.mapping;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Root of the mapping methods which encodes, based upon the mapping rules,
 * getting the mapping of an XML element. Such XML mapping methods is usually
 * schema-dependent, since implemning classes can deduce some of their rules
 * from the schema used for XML validation.
 */
public abstract class IMappingMethod {

	/**
	 * Zero-length array used only to give toArray its element type.
	 */
	private static MappingError[] MAPPING_ERROR_ARRAY_TYPE = new MappingError[0];

	/**
	 * Static cache keyed by mapping method class and class name, and shared by every instance of
	 * a mapping method. Whichever mapping is computed first for a key is returned to all later
	 * callers. Entries are never removed.
	 */
	private static Hashtable _class2Mappings = new Hashtable();

	/**
	 * Test if the specified class represent a simple type. What 'simple type'
	 * means depends on the implementation.
	 */
	public abstract boolean isSimpleType(Class aclass);

	/**
	 * Test if the specified class represent an element which can be directly
	 * mapped. What 'element' means depends on the implementation.
	 */
	public abstract boolean isXmlElement(Class aclass);

	/**
	 * Test if the specified class represents a substitution group, which might
	 * be mapped like an element type but which is not a real element but a
	 * place holder representing one of a set of possible XML element types.
	 */
	public abstract boolean isSubstitutionGroup(Class aclass);

	/**
	 * Test if the specified class is an enumeration, whose specific meaning
	 * depends of the implementation.
	 */
	public abstract boolean isEnumeration(Class aclass);

	/**
	 * Test if the specified class represent a type which may be imported
	 * directly given its mapping. The definition varies from one
	 * implementation to another.
	 */
	public abstract boolean isImportable(Class aclass);

	/**
	 * Adds {@link FieldMapping}s and {@link MappingError}s to the given lists,
	 * which represent the linearized list of all mappings for the iClass class.
	 * When iExclusion is met, parsing of the inheritance hierarchy must stop
	 * (without including this class).
	 * 
	 * @param iFields
	 *            the list of mappings
	 * @param iFieldErrors
	 *            the list of mapping errors
	 * @param iClass
	 *            the class to be mapped
	 * @param iExclusion
	 *            the superclass at which the hierarchy walk stops
	 */
	protected abstract void populateMappings(List iFields, List iFieldErrors,
			Class iClass, Class iExclusion);

	/**
	 * Return the base simple type the specified elt type is derived of, if any.
	 * 
	 * @return a simple type class or <code>null</code>
	 */
	public abstract Class getBaseSimpleType(Class aclass);

	/**
	 * Return the mappings for the specified class. Results are cached per
	 * class and inheritance flag.
	 * 
	 * @param iClass
	 *            a class for which the mappings are requested
	 * @param iGetInheritedMappings
	 *            <code>true</code> to retrieve all mappings including inherited
	 *            ones. <code>false</code> for only the mappings declared by the
	 *            class itself
	 * @return the element mapping, holding the {@link FieldMapping}s and
	 *         {@link MappingError}s.
	 */
	public final ElementMapping getElementMappings(Class iClass,
			boolean iGetInheritedMappings) {
		// For example, "m.Bind@a.Foo" caches the declared-only mapping of the method m.Bind and
		// "(full)@m.Bind@a.Foo" caches the inherited one. The prefix keeps the two variants in
		// separate entries, and the method's class keeps apart mappings made by other rules.
		String key = getClass().getName() + '@' + iClass.getName();
		if (iGetInheritedMappings) {
			key = "(full)@" + key;
		}
		ElementMapping mappings = (ElementMapping) _class2Mappings.get(key);
		// The get and the later put are separate calls. Two threads can both compute the same key,
		// and the last put replaces the first result.
		if (mappings == null) {
			List mappedFields = new ArrayList();
			List mappingErrors = new ArrayList();
			// Construction model for created objects.
			Constructor cs = null;
			// Look for the default constructor for this class and build an error
			// whenever none exists.
			if (isXmlElement(iClass)
				&& (iClass.getModifiers() & Modifier.ABSTRACT) == 0) {
				// Only concrete XML element classes need a constructor. getConstructor() finds
				// only a public no-argument one, so a non-public constructor also produces the "no
				// default constructor" error. Abstract and non-element classes keep cs null with
				// no error.
				try {
					cs = iClass.getConstructor();
					if (cs == null)
						mappingErrors.add(new MappingError("Class '" + iClass.getName()
								+ "' has no default constructor."));
				} catch (SecurityException e) {
					// Lookup failures become mapping errors instead of exceptions. The mapping is
					// still built, with a null constructor.
					mappingErrors.add(new MappingError("SecurityError while retrieveing '"
							+ iClass.getName() + "' default constructor: " + e.getMessage()));
				} catch (NoSuchMethodException e) {
					mappingErrors.add(new MappingError("Class '" + iClass.getName() + "' has no default constructor."));
				}
			}
			Class excludeFromClass;
			// Stopping at Object walks the whole hierarchy without Object's own level. For an
			// interface or for Object, getSuperclass() gives null, so populateMappings receives
			// null as the stop class.
			if (iGetInheritedMappings) {
				excludeFromClass = Object.class;
			} else {
				excludeFromClass = iClass.getSuperclass();
			}
			// Constructor errors are already in the list, so they come before any errors
			// populateMappings adds.
			populateMappings(mappedFields, mappingErrors, iClass,
					excludeFromClass);
			MappingError[] errors = (MappingError[]) mappingErrors
					.toArray(MAPPING_ERROR_ARRAY_TYPE);
			// The lists are handed over without copying. Nothing else keeps a reference to them
			// after this point.
			mappings = new ElementMapping(iClass, cs, mappedFields, errors);
			_class2Mappings.put(key, mappings);
		}
		return mappings;
	}

	/**
	 * Return the number of enumeration items.
	 * 
	 * @param aclass
	 *            the enumeration class
	 * @return the number of enumerated items
	 */
	public abstract int getNbOfEnumItems(Class aclass);

	/**
	 * Return the enumeration item for the specified enumeration type and value.
	 * 
	 * @param iClass
	 *            the enumeration class
	 * @param iValue
	 *            a not <code>null</code> name
	 * @return <code>null</code> iClass is not an enumeration type or if the
	 *         iValue does not match an item of the enumeration.
	 */
	public abstract Object getEnumItem(Class iClass, String iValue);

	/**
	 * Return the enumeration item for the specified enumeration type and index
	 * position in the enum items list.
	 * 
	 * @param iClass
	 *            the enumeration class
	 * @param index
	 *            position in the list
	 * @return <code>null</code> iClass is not an enumeration type or if the
	 *         index does not match an item of the enumeration.
	 */
	public abstract Object getEnumItem(Class iClass, int index);

	/**
	 * Return an enumeration item name.
	 * 
	 * @param iClass
	 *            the enumeration class
	 * @param index
	 *            position in the list
	 * @return <code>null</code> iClass is not an enumeration type or if the
	 *         index does not match an item of the enumeration.
	 */
	public abstract String getEnumItemName(Class iClass, int index);

	/**
	 * Return an enumeration item name.
	 * 
	 * @param iValue
	 *            the item
	 * @return <code>null</code> if iValue is not an enumeration item.
	 */
	public abstract String getEnumItemName(Object iValue);

	/**
	 * Return a human readable informatin about the instance of the class.
	 */
	public abstract String getInstanceName(Locale iLocale, Object iValue);

	/**
	 * Return the detailed documentation for the enumeration item.
	 */
	public abstract String getEnumItemDetails(Locale iLocale, Class iClass,
			String iEnumName);

	/**
	 * Return the element title of the specified class for the locale.
	 */
	public abstract String getElementTitle(Locale iLocale, Class iClass);

	/**
	 * Return the title of the specified mapping for the locale.
	 */
	public abstract String getMappingTitle(Locale iLocale ,FieldMapping iMapping);

	/**
	 * Return the detailed documentation for the element.
	 */
	public abstract String getElementDetails(Locale iLocale, Class iClass);

	/**
	 * Return the detailed documentation for the mapping.
	 */
	public abstract String getMappingDetails(Locale iLocale, FieldMapping iMapping);
}

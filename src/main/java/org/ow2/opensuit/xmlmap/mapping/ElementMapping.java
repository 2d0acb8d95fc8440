package org.ow2.opensuit.xmlmap.mapping;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Mapping of an object. It supports the <code>get</code> method to access the
 * set of field mapping.
 */
public class ElementMapping {

	/**
	 * Zero-length array used only to give toArray its element type. An empty result returns this
	 * shared array itself, which is harmless because it has no slots.
	 */
	private static FieldMapping[] MAPPED_ARRAY_TYPE = new FieldMapping[0];

	private List _mappings;

	private Class _class;

	private Constructor _defaultCS;

	private MappingError[] _mappingErrors;

	/**
	 * Constructor.
	 * 
	 * @param aclass
	 *            the mapped class
	 * @param iCS
	 *            the default constructor
	 * @param iMappings
	 *            the list of mappings
	 * @param iMappingErrors
	 *            array of mapping errors
	 */
	protected ElementMapping(Class aclass, Constructor iCS, List iMappings,
			MappingError[] iMappingErrors) {
		_class = aclass;
		_mappingErrors = iMappingErrors;
		_defaultCS = iCS;
		_mappings = iMappings;
	}

	/**
	 * Return the mapped class.
	 * 
	 * @return a class
	 */
	public Class getMappedClass() {
		return _class;
	}

	/**
	 * Return the array of mapping errors.
	 * 
	 * @return a possibly empty array
	 */
	public MappingError[] getMappingErrors() {
		// Returns the stored array itself. Element mappings are cached and shared, so changes made
		// by a caller are seen by every later caller.
		return _mappingErrors;
	}

	/**
	 * Return the default constructor.
	 * 
	 * @return a constructor, possibly <code>null</code>
	 */
	public Constructor getDefaultConstructor() {
		return _defaultCS;
	}

	/**
	 * Return all contained field mappings of the specified type.
	 * 
	 * @param iTypes
	 *            a mask of return types or 0 for all.
	 * @return a set of field mappings, possibly empty.
	 */
	public FieldMapping[] getMappings(int iTypes) {
		// iTypes is a bit mask of FieldMapping type codes. For example, ATTRIBUTE|CONTENT = 1|8 =
		// 9 returns both attribute and content mappings.
		if (iTypes == 0) {
			return (FieldMapping[]) _mappings.toArray(MAPPED_ARRAY_TYPE);
		}
		ArrayList ret = new ArrayList();
		for (int i = 0; i < _mappings.size(); i++) {
			FieldMapping mapping = (FieldMapping) _mappings.get(i);
			if ((mapping.getType() & iTypes) != 0) {
				ret.add(mapping);
			}
		}
		return (FieldMapping[]) ret.toArray(MAPPED_ARRAY_TYPE);
	}

	/**
	 * Return the field mapping with the specified name.
	 * 
	 * @param iName
	 *            a name to search for
	 * @param iType
	 *            a mapping type to search for
	 * @return a mapping or <code>null</code>
	 */
	public FieldMapping getMappingByNameAndType(String iName, int iType) {
		for (int i = 0; i < _mappings.size(); i++) {
			FieldMapping mapping = (FieldMapping) _mappings.get(i);
			// Unlike getMappings, the type must be equal rather than masked, so a combined mask
			// matches no mapping.
			if ((mapping.getType() == iType) && mapping.getName().equals(iName)) {
				return mapping;
			}
		}
		return null;
	}

	/**
	 * Looks for the FieldMapping to use for collecting values of iClass within
	 * the mapped element.
	 * 
	 * @param iClass
	 *            a class for which is want to find the related field/mapping
	 * @return a FieldMapping whose type is {@link FieldMapping#DIRECT_CHILD_ELT}
	 *         and whose base class is assignable from iClass... or
	 *         <code>null</code>
	 */
	public FieldMapping getCollectedMapping(Class iClass) {
		// The first match in list order wins. A mapping whose base class is a supertype, such as
		// Object, hides any later and more specific one.
		for (int i = 0; i < _mappings.size(); i++) {
			FieldMapping mapping = (FieldMapping) _mappings.get(i);
			if ((mapping.getType() == FieldMapping.DIRECT_CHILD_ELT)
					&& mapping.getBaseClass().isAssignableFrom(iClass)) {
				return mapping;
			}
		}
		return null;
	}
}

package org.ow2.opensuit.xmlmap.schema;

/**
 * A type declared by a schema: an element, an enumeration or a substitution group.
 */
public interface ISchemaElement {

	/**
	 * The schema declaring this element.
	 */
	public ISchema getSchema();

	/**
	 * The Java class this element is mapped to.
	 */
	public Class getMappedClass();

	/**
	 * The tag name: the class name relative to the schema's root package (e.g. "base.Application").
	 */
	public String getTagName();

	/**
	 * 4 for an element (or simple type), 1 for an enumeration, 2 for a substitution group.
	 */
	public int getType();

	/**
	 * The element of the nearest superclass that is an element, or <code>null</code>.
	 */
	public ISchemaElement getSuperType();

	/**
	 * The substitution groups this element's class extends or implements, possibly empty.
	 */
	public ISchemaElement[] getSubstitutionGroups();
}

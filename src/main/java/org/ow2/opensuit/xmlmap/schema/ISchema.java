package org.ow2.opensuit.xmlmap.schema;

import org.ow2.opensuit.xmlmap.mapping.IMappingMethod;
import org.w3c.dom.Document;

/**
 * Root of the schematic data delcaration.
 */
public interface ISchema {

	/**
	 * The schema implementation name.
	 */
	public String getName();

	/**
	 * The locator which was used to retrieve the schema.
	 */
	public String getLocator();

	/**
	 * The package name where the java classes for that schema can be found.
	 */
	public String getRootPackage();

	/**
	 * The string describing the version part (optional = may be null).
	 */
	public String getVersion();

	/**
	 * The XML namespace.
	 */
	public String getNamespace();

	/**
	 * The list of depending schemas which might be used by this schema.
	 */
	public ISchema[] getUsedSchemas();

	/**
	 * Return all the elements which are declared within this schema.
	 */
	public ISchemaElement[] getAllElements();

	/**
	 * Fully build the scheme, including all related types, based upon information available
	 * from the class path.
	 */
	public void buildFromClassPath() throws Exception;

	/**
	 * Return <code>true</code> iff this schema description is fully built.
	 */
	public boolean isFullyBuilt();

	/**
	 * Generate the XML Schema version of this schema into the given document.
	 *
	 * @param iDocument the (not <code>null</code>) document which will receive
	 * the structure
	 */
	public void generateXSD(Document iDocument);

	/**
	 * Return the XmlElement for the specified class if the class represents an element of
	 * this schema or <code>null</code>.
	 *
	 * @param iClass a class to be tested
	 * @return <code>null</code> if the input isnot one of the xml elements of this schema.
	 */
	public ISchemaElement getElement(Class iClass);

	/**
	 * Return the mapping method which is used in conjunction with the present schema.
	 */
	public IMappingMethod getMethod();

}

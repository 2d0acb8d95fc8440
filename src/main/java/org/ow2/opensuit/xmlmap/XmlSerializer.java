package org.ow2.opensuit.xmlmap;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.ow2.opensuit.xmlmap.impl.ObjInfo;
import org.ow2.opensuit.xmlmap.impl.ObjInfoHolder;
import org.ow2.opensuit.xmlmap.mapping.ElementMapping;
import org.ow2.opensuit.xmlmap.mapping.FieldMapping;
import org.ow2.opensuit.xmlmap.schema.ISchema;
import org.ow2.opensuit.xmlmap.schema.ISchemaElement;
import org.ow2.opensuit.xmlmap.schema.SchemasManager;
import org.ow2.opensuit.xmlmap.utils.XmlHelper;
import org.ow2.opensuit.xmlmap.utils.XsdHelper;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Transforms an XML model into a DOM document.
 */
public class XmlSerializer extends ObjInfoHolder
{
	/**
	 * Document that's being created
	 */
	private Document _doc;
	
	/**
	 * Manager holding all used schemas
	 */
	private SchemasManager _manager;
	
	/**
	 * Root element of the model
	 */
	private Object _root;	
	
	/**
	 * Returns the serialized XML.
	 * 
	 * @return The converted DOM document
	 */
	public Document getDocument()
	{
		return _doc;
	}
	
	/**
	 * Statics convenience method. Serializes the given xml model.
	 * 
	 * @param iManager	The xml model's associated schema manager
	 * @param iRoot		The xml model's root element
	 * @return			The serialized xml model
	 * 
	 * @throws ParserConfigurationException
	 */
	public static final XmlSerializer serialize(SchemasManager iManager,
												Object iRoot)
			throws ParserConfigurationException
	{
		// Each call builds a new serializer with its own fresh document.
		XmlSerializer serializer = new XmlSerializer(iManager, iRoot);
		serializer.serialize();
		return serializer;
	}

	/**
	 * Statics convenience method. Serializes the given xml model.
	 * 
	 * @param iManager	The xml model's associated schema manager
	 * @param iRoot		The xml model's root element
	 * @param output	The output stream on witch the model is to be written
	 * @return			The serialized xml model
	 * 
	 * @throws ParserConfigurationException
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 * @throws UnsupportedEncodingException
	 */
	public static final XmlSerializer serialize(SchemasManager iManager,
												Object iRoot,
												OutputStream output)
			throws ParserConfigurationException,
					TransformerFactoryConfigurationError,
					TransformerException,
					UnsupportedEncodingException
	{
		// The whole model is turned into a DOM first, and only then written to the stream.
		XmlSerializer serializer = serialize(iManager, iRoot);
		XmlHelper.serializeXml(serializer.getDocument(), output);
		return serializer;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param iManager	The xml model's associated schema manager
	 * @param iRoot		The xml model's root element
	 * 
	 * @throws ParserConfigurationException
	 */
	public XmlSerializer(SchemasManager iManager, Object iRoot)
			throws ParserConfigurationException
	{
		// Each serializer starts from an empty document and fills it in a single serialize() call.
		DocumentBuilder docBuilder =
			DocumentBuilderFactory.newInstance().newDocumentBuilder();
		_doc = docBuilder.newDocument();

		_manager = iManager;
		_root = iRoot;
	}
	
	/**
	 * Performs the object to Document serialization.
	 * 
	 * @see #getDocument()
	 */
	private void serialize()
	{
		// set document namespace
		// - determine contained namespaces
		// - compile schema locations
		
		ObjInfo objInfo = new ObjInfo(null, _root);
		addInfo(objInfo);
		
		// Must run first. The namespace and schema-location attributes below go on the document
		// element this call creates.
		serializeObj(_doc, objInfo);

		Element element = _doc.getDocumentElement();
		// A root in no declared schema leaves the document empty; its message tells why.
		if (element == null)
			return;
		// Declared because the xsi:schemaLocation attribute written below uses this prefix.
		element.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		
		// Every declared schema is written, whether or not the model uses it.
		ISchema[] imports = _manager.getAllSchemas();
		StringBuffer schemaLocation = new StringBuffer();
		
		for (int i = 0; i < imports.length; ++i)
		{
			element.setAttribute(
				"xmlns:" + imports[i].getName(),
				imports[i].getNamespace());
			
			// Builds space-separated "namespace locator" pairs. Two schemas give "ns1 loc1 ns2
			// loc2 ", with a trailing space.
			schemaLocation.append(imports[i].getNamespace()).append(" ");
			schemaLocation.append(imports[i].getLocator()).append(" ");
		}
		
		element.setAttribute(
			"xsi:schemaLocation",
			schemaLocation.toString());
	}
	
	/**
	 * Serializes the given xml object.
	 * 
	 * @param iParent
	 * @param iObjInfo
	 */
	private void serializeObj(Node iParent, ObjInfo iObjInfo)
	{
		// checks schemas
		ISchemaElement schemaElt =
			_manager.getElement(iObjInfo.getObject().getClass());
		// No element is created, so this object and its whole subtree are left out of the
		// document. Only the message records it.
		if (schemaElt == null)
		{
			iObjInfo.addMessage(null, 0,
				"Object not found in any declared schema.");
			return;
		}

		// create the element
		
		Element element = _doc.createElement(
				schemaElt.getSchema().getName() + ":" + schemaElt.getTagName());
		// Appended before its children are written, so nested calls add to an element that is
		// already in the tree.
		iParent.appendChild(element);

		// gets element mappings
		ElementMapping orphanMappings = schemaElt
			.getSchema()
			.getMethod()
			.getElementMappings(iObjInfo.getObject().getClass(), true);
		
		// init content
		
		FieldMapping[] mappings = orphanMappings
			.getMappings(FieldMapping.CONTENT);
		if (mappings.length > 0)
		{
			for (int i = 0; i < mappings.length; ++i)
			{
				FieldMapping mapping = mappings[i];

				mapping.getField().setAccessible(true);
				try
				{
					String content = (String)mapping.getField().get(iObjInfo.getObject());
					
					// A null content writes nothing. Non-null content is written as CDATA, so its
					// markup characters are not escaped.
					if (content != null)
					{
						CDATASection cdata = _doc.createCDATASection(content);
						element.appendChild(cdata);
					}
				}
				catch (Exception e)
				{
					iObjInfo.addMessage(mapping.getName(),
										0,
										"Content field '"
										+ mapping.getField().getName()
										+ "' could not be retreived: "
										+ e.getMessage());
				}
			}
		}

		// 2.1 - write attributes
		
		mappings = orphanMappings
			.getMappings(FieldMapping.ATTRIBUTE);
		for (int i = 0; i < mappings.length; ++i)
		{
			FieldMapping mapping = mappings[i];
			mapping.getField().setAccessible(true);
			
			Object val = null;
			try
			{
				val = mapping.getField().get(iObjInfo.getObject());
			}
			catch (Exception e)
			{
				iObjInfo.addMessage(mapping.getName(),
									0,
									"Attribute field '"
									+ mapping.getField().getName()
									+ "' could not be retreived: "
									+ e.getMessage());
				continue;
			}
			
			if (val == null)
			{
				// only mandatory attributes are checked in this case
				if (mapping.isUseRequired())
				{
					iObjInfo.addMessage(mapping.getName(),
										0,
										"Attribute '"
										+ mapping.getName()
										+ "' required.");
				}
			}
			else
			{
				String strVal = XsdHelper.formatSimpleType(
						val,
						mapping.getBaseClass());
				// A null from the formatter means the base class is not a simple type, so an
				// enumeration is tried next. If it is neither, no attribute is written and no
				// message is added.
				if (strVal != null)
				{
					// simple types
					element.setAttribute(mapping.getName(), strVal);
				}
				else if (schemaElt
							.getSchema()
							.getMethod()
							.isEnumeration(mapping.getBaseClass()))
				{
					String strValue = schemaElt
						.getSchema()
						.getMethod()
						.getEnumItemName(val);
					element.setAttribute(mapping.getName(), strValue);
				}
			}
		}
		
		// 3.1 - init children nodes and simple children
		
		mappings = orphanMappings
			.getMappings(FieldMapping.CHILD_ELT);
		for (int i = 0; i < mappings.length; ++i)
		{
			FieldMapping mapping = mappings[i];

			mapping.getField().setAccessible(true);
			Object val = null;
			try
			{
				val = mapping.getField().get(iObjInfo.getObject());
			}
			catch (Exception e)
			{
				iObjInfo.addMessage(mapping.getName(),
									0,
									"Child node field '"
									+ mapping.getField().getName()
									+ "' could not be retreived: "
									+ e.getMessage());
				continue;
			}
			
			if (val == null)
			{
				if (mapping.isUseRequired())
				{
					iObjInfo.addMessage(mapping.getName(),
										0,
										"Child node '"
											+ mapping.getName()
											+ "' required.");
				}
			}
			else
			{
				// Child nodes get a wrapper element named after the mapping, with no prefix. Their
				// value goes inside it, unlike collected nodes, which are appended directly.
				Element childNode = _doc.createElement(mapping.getName());
				element.appendChild(childNode);

				String strVal = XsdHelper.formatSimpleType(
						val,
						mapping.getBaseClass());
				if (strVal != null)
				{
					// simple types
					childNode.appendChild(_doc.createTextNode(strVal));
				}
				// check enum
				else if (schemaElt
							.getSchema()
							.getMethod()
							.isEnumeration(mapping.getBaseClass()))
				{
					String strValue = schemaElt
						.getSchema()
						.getMethod()
						.getEnumItemName(val);
					
					childNode.appendChild(_doc.createTextNode(strValue));
				}
				// try normal "complex" objects
				else if (mapping.getField().getType().isArray())
				{
					int len = Array.getLength(val);
					
					// Count violations are only recorded. The elements are written anyway.
					if (len < mapping.getMinOccurs())
					{
						iObjInfo.addMessage(mapping.getName(),
											0,
											"Child node '"
											+ mapping.getName()
											+ "' expects at least "
											+ mapping.getMinOccurs()
											+ " children.");
					}
					else if (len > mapping.getMaxOccurs())
					{
						iObjInfo.addMessage(mapping.getName(),
											0,
											"Child node '"
											+ mapping.getName()
											+ "' expects at most "
											+ mapping.getMaxOccurs()
											+ " children.");
					}

					// null elements in the array are skipped
					for (int j=0; j<len; ++j)
					{
						Object v = Array.get(val, j);
						if (v != null)
						{
							ObjInfo infoChild = new ObjInfo(iObjInfo, v);
							addInfo(infoChild);
							serializeObj(childNode, infoChild);
						}
					}
				}
				// try as a simple mapping object
				else
				{
					ObjInfo infoChild = new ObjInfo(iObjInfo, val);
					addInfo(infoChild);
					serializeObj(childNode, infoChild);
				}
			}
		}
				
		// 3.2 - init collected nodes
		
		mappings = orphanMappings
			.getMappings(FieldMapping.DIRECT_CHILD_ELT);
		for (int i = 0; i < mappings.length; ++i)
		{
			FieldMapping mapping = mappings[i];

			mapping.getField().setAccessible(true);
			Object val = null;
			try
			{
				val = mapping.getField().get(iObjInfo.getObject());
			}
			catch (Exception e)
			{
				iObjInfo.addMessage(mapping.getName(),
									0,
									"Collected node '"
									+ mapping.getField().getName()
									+ "' could not be retreived: "
									+ e.getMessage());
				continue;
			}
			
			if (val == null)
			{
				if (mapping.isUseRequired())
				{
					iObjInfo.addMessage(mapping.getName(),
										0,
										"Collected node '"
											+ mapping.getName()
											+ "' required.");
				}
			}
			else 
			{
				if (mapping.getField().getType().isArray())
				{
					int len = Array.getLength(val);
					if (len < mapping.getMinOccurs())
					{
						iObjInfo.addMessage(mapping.getName(),
											0,
											"Collected node '"
											+ mapping.getName()
											+ "' expects at least "
											+ mapping.getMinOccurs()
											+ " children.");
					}
					else if (len > mapping.getMaxOccurs())
					{
						iObjInfo.addMessage(mapping.getName(),
											0,
											"Collected node '"
											+ mapping.getName()
											+ "' expects at most "
											+ mapping.getMaxOccurs()
											+ " children.");
					}

					for (int j=0; j<len; ++j)
					{
						Object v = Array.get(val, j);
						// null elements in the array are skipped
						if (v == null)
							continue;
						ObjInfo infoChild = new ObjInfo(iObjInfo, v);
						addInfo(infoChild);
						// Collected objects are appended directly under this element, with no
						// wrapper, so each one appears under its own schema tag.
						serializeObj(element, infoChild);
					}
				}
				// try as a simple mapping object
				else
				{
					ObjInfo infoChild = new ObjInfo(iObjInfo, val);
					addInfo(infoChild);
					serializeObj(element, infoChild);
				}
			}
		}
	}
}

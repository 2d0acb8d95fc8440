package org.ow2.opensuit.xmlmap;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.ow2.opensuit.xmlmap.impl.InitializableObjInfoHolder;
import org.ow2.opensuit.xmlmap.impl.ObjInfo;
import org.ow2.opensuit.xmlmap.interfaces.IInstantiationContext;
import org.ow2.opensuit.xmlmap.mapping.ElementMapping;
import org.ow2.opensuit.xmlmap.mapping.FieldMapping;
import org.ow2.opensuit.xmlmap.schema.ISchemaElement;
import org.ow2.opensuit.xmlmap.schema.SchemasManager;
import org.ow2.opensuit.xmlmap.utils.XsdHelper;
import org.xml.sax.SAXException;

/**
 * XML editor utility.
 * 
 * <p>This class is used to load and save xml models.<br/>
 * Usage :
 * <pre>
 * // creates a new editor
 * XmlEditor editor = new XmlEditor(iSupport);
 * // load an xml file (the model is validated after loading)
 * editor.load(xmlFile);
 * // gets the loaded model
 * Object root = editor.getRoot();
 * // save the model
 * editor.save(outputStream);
 * </pre>
 * 
 * @see org.ow2.opensuit.xmlmap.XmlInstantiator
 * @see org.ow2.opensuit.xmlmap.XmlSerializer
 * 
 * @see org.ow2.opensuit.xmlmap.schema.SchemasManager
 * @see org.ow2.opensuit.xmlmap.schema.ISchemaElement
 */
public class XmlEditor extends InitializableObjInfoHolder
{
	/**
	 * Object instantiation context.
	 */
	private IInstantiationContext _context;

	/**
	 * Schemas holding the given XML type, managed by this editor.
	 */
	private SchemasManager _manager;

	/**
	 * Root object instance.
	 */
	private Object _root;
	
	/**
	 * Constructor.
	 * 
	 * @param iContext	Instantiation context
	 */
	public XmlEditor(IInstantiationContext iContext)
	{
		_context = iContext;
	}

	/**
	 * Loads the given XML file.
	 * 
	 * @param xmlUrl	Xml file to load
	 * 
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void load(URL xmlUrl)
			throws ParserConfigurationException, SAXException, IOException
	{
		// Replaces the schemas and root of any earlier load, so the info gathered before is stale
		// until revalidate() runs.
		XmlInstantiator model = XmlInstantiator.instantiate(xmlUrl, _context);
		_manager = model.getSchemas();
		_root = model.getRoot();
		
		// Must come after _manager is set, because the tree walk looks up each object's class in
		// it.
		revalidate();
	}

	/**
	 * Saves this object's content to the given output stream.
	 * 
	 * @param xmlOutput		Stream on witch the xml should be written
	 * 
	 * @throws UnsupportedEncodingException
	 * @throws ParserConfigurationException
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 */
	public void save(OutputStream xmlOutput)
			throws UnsupportedEncodingException, ParserConfigurationException,
					TransformerFactoryConfigurationError, TransformerException
	{
		// Writes the current _root with the schemas from load(). Both fields stay null until
		// load() has run, so a load is expected first.
		XmlSerializer.serialize(_manager, _root, xmlOutput);
	}
	
	/**
	 * Returns the root element object.
	 * 
	 * @return	The model's root element object
	 */
	public Object getRoot()
	{
		return _root;
	}
	
	/**
	 * Returns the SchemasManager.
	 * 
	 * @return	The holding SchemasManager
	 */
	public SchemasManager getSchemas()
	{
		return _manager;
	}
	
	/**
	 * Returns null.
	 * 
	 * @param xmlFile
	 * @param parentInfo
	 * 
	 * @return Always null
	 * 
	 * @throws Exception Never thrown
	 */
	protected Object instantiateChild(URL xmlFile, ObjInfo parentInfo)
			throws Exception
	{
		// This editor never creates child objects; it only walks objects the instantiator already
		// built.
		return null;
	}
	
	/**
	 * Deletes the given object: it is removed from the field of its parent that holds it.
	 * 
	 * @param iObj
	 */
	public void delete(Object iObj)
	{
		ObjInfo info = getInfo(iObj);
		if (info != null && info.getParent() != null)
			replaceChild(info.getParent().getObject(), iObj, null);
		revalidate();
	}
	
	/**
	 * Changes the given object type: an object of the new type takes its place, with the values
	 * of the mapped fields both types have.
	 * 
	 * @param iObj
	 * @param iNewType
	 */
	public void changeType(Object iObj, Class iNewType)
	{
		Object newObj;
		try
		{
			newObj = iNewType.newInstance();
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Cannot instantiate " + iNewType.getName(), e);
		}
		ElementMapping oldMappings = getMappings(iObj.getClass());
		FieldMapping[] newMappings = getMappings(iNewType).getMappings(FieldMapping.ATTRIBUTE | FieldMapping.CHILD_ELT | FieldMapping.DIRECT_CHILD_ELT | FieldMapping.CONTENT);
		for (int i = 0; i < newMappings.length; ++i)
		{
			FieldMapping oldMapping = oldMappings.getMappingByNameAndType(
					newMappings[i].getName(), newMappings[i].getType());
			if (oldMapping != null
				&& newMappings[i].getField().getType().isAssignableFrom(oldMapping.getField().getType()))
			{
				setField(newObj, newMappings[i], getField(iObj, oldMapping));
			}
		}
		ObjInfo info = getInfo(iObj);
		if (iObj == _root)
			_root = newObj;
		else if (info != null && info.getParent() != null)
			replaceChild(info.getParent().getObject(), iObj, newObj);
		revalidate();
	}
	
	/**
	 * Changes the given mapped fields on the given object with the specified
	 * new values.
	 * 
	 * @param iObj
	 * @param iFields
	 * @param iValues
	 */
	public void changeValues(Object iObj, FieldMapping[] iFields, Object[] iValues)
	{
		for (int i = 0; i < iFields.length; ++i)
		{
			setField(iObj, iFields[i], iValues[i]);
		}
		revalidate();
	}
	
	/**
	 * Adds the given child to the given parent, using the given field as a
	 * "holder": appended to an array field, set in a single one.
	 * 
	 * @param iParent
	 * @param iMapping
	 * @param iChild
	 */
	public void add(Object iParent, FieldMapping iMapping, Object iChild)
	{
		Class type = iMapping.getField().getType();
		if (type.isArray() && type != byte[].class)
		{
			Object arr = getField(iParent, iMapping);
			int len = (arr == null) ? 0 : Array.getLength(arr);
			Object newArr = Array.newInstance(type.getComponentType(), len + 1);
			if (arr != null)
				System.arraycopy(arr, 0, newArr, 0, len);
			Array.set(newArr, len, iChild);
			setField(iParent, iMapping, newArr);
		}
		else
		{
			setField(iParent, iMapping, iChild);
		}
		revalidate();
	}
	
	/**
	 * Replaces a child of the parent, in whichever child field holds it; a null new child
	 * removes it.
	 */
	private void replaceChild(Object iParent, Object iOldChild, Object iNewChild)
	{
		FieldMapping[] mappings = getMappings(iParent.getClass()).getMappings(FieldMapping.CHILD_ELT | FieldMapping.DIRECT_CHILD_ELT);
		for (int i = 0; i < mappings.length; ++i)
		{
			Object val = getField(iParent, mappings[i]);
			if (val == iOldChild)
			{
				setField(iParent, mappings[i], iNewChild);
			}
			else if (val != null && mappings[i].getField().getType().isArray())
			{
				List items = new ArrayList();
				for (int j = 0; j < Array.getLength(val); ++j)
				{
					Object item = Array.get(val, j);
					if (item != iOldChild)
						items.add(item);
					else if (iNewChild != null)
						items.add(iNewChild);
				}
				Object newArr = Array.newInstance(val.getClass().getComponentType(), items.size());
				for (int j = 0; j < items.size(); ++j)
					Array.set(newArr, j, items.get(j));
				setField(iParent, mappings[i], newArr);
			}
		}
	}
	
	private ElementMapping getMappings(Class iClass)
	{
		return _manager.getElement(iClass).getSchema().getMethod().getElementMappings(iClass, true);
	}
	
	private static Object getField(Object iObj, FieldMapping iMapping)
	{
		try
		{
			iMapping.getField().setAccessible(true);
			return iMapping.getField().get(iObj);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
	
	private static void setField(Object iObj, FieldMapping iMapping, Object iValue)
	{
		try
		{
			iMapping.getField().setAccessible(true);
			iMapping.getField().set(iObj, iValue);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Revalidates the xml model.<br/>
	 * <br/>
	 * The validated features :
	 * <ul>
	 * 	<li>Ancestors setting</li>
	 * 	<li>Children setting</li>
	 * 	<li>Attributes value check</li>
	 * </ul>
	 * <br/>
	 * All gathered objects are then initialized.
	 */
	private void revalidate()
	{
		// Drops the infos of an earlier load before the tree is walked again.
		removeAllInfo();
		// The root has no parent, so the ancestor step is skipped for it.
		ObjInfo rootInfo = new ObjInfo(null, _root);
		addInfo(rootInfo);
		
		// build the tree infos, starting from the root
		glueAndCheckObj(rootInfo);
		
		// Runs only after the whole tree is walked, so every gathered object already has its
		// ancestor fields set when initialization starts.
		initializeAll(_context);
	}
	
	/**
	 * Builds and store information on the given object and its children.
	 * 
	 * <p>Does not creates new objects, just gathers types and values.
	 * 
	 * @param iObjInfo
	 */
	private void glueAndCheckObj(ObjInfo iObjInfo)
	{
		// Walks depth first. Each object gets its ancestors set, then its content, attributes,
		// child nodes and collected nodes checked, in that order. The object held by iObjInfo must
		// be non-null.
		Object obj = iObjInfo.getObject();
		ObjInfo parent = iObjInfo.getParent();
		
		// checks schemas
		ISchemaElement schemaElt = _manager.getElement(obj.getClass());
		// A class with no schema element gets an error and its subtree is not visited, so none of
		// its descendants are gathered or initialized.
		if (schemaElt == null)
		{
			iObjInfo.addMessage(null, 0,
					"Object not found in any declared schema.");
			return;
		}

		// gets element mappings
		ElementMapping orphanMappings = schemaElt
			.getSchema()
			.getMethod()
			.getElementMappings(obj.getClass(), true);
		
		// 1.1 - init ancestors
		
		if (parent != null)
		{
			// These are the object's ancestor fields: each is filled with the closest enclosing
			// object of the field's type.
			FieldMapping[] mappings = orphanMappings
				.getMappings(FieldMapping.ANCESTOR);
			
			for (int i = 0; i < mappings.length; ++i)
			{
				FieldMapping mapping = mappings[i];
				
				// for each mappings, look for a matching parent :
				// has to start from iObjInfo to work with collections
				// and not only field in the direct "parent" object
				ObjInfo pinfo = iObjInfo.getParent();
				// Stops at the first, nearest match. An outer ancestor of the same type is never
				// chosen.
				while ((pinfo != null) && !mapping
						.getField()
						.getType()
						.isInstance(pinfo.getObject()))
				{
					pinfo = pinfo.getParent();
				}
		
				// A null here means the walk passed the root without a match.
				if (pinfo != null)
				{
					try
					{
						mapping.getField().setAccessible(true);
						// This is the only write to the model during the walk; everything else is
						// read and checked.
						mapping.getField().set(obj, pinfo.getObject());
					}
					catch (IllegalArgumentException e)
					{
						// it's not critical, but the object's ancestor field
						// won't be set
						// the message details the error, so the problem can be fixed
						
						iObjInfo.addMessage(mapping.getName(),
								2,
								"Ancestor field '"
									+ mapping.getField().getName()
									+ "' type ("
									+ mapping.getBaseClass().getName()
									+ ") is not compatible with the parent type: "
									+ pinfo.getObject().getClass().getName()
									+ ". Will be null.");
					}
					catch (IllegalAccessException e)
					{
						// the field can't be set
						
						iObjInfo.addMessage(mapping.getName(),
								0,
								"Ancestor field '"
									+ mapping.getField().getName()
									+ "' cannot be set in class '"
									+ obj.getClass().getName()
									+ "'.");
					}
				}
				else
				{
					// no parent found for the given type : this can happen
					// if the xml type of the parent is not compatible with
					// the java type defined for its child
					// send a warning
					iObjInfo.addMessage(mapping.getName(),
							4,
							"No matching ancestor for field '"
								+ mapping.getField().getName()
								+ "' type ("
								+ mapping.getBaseClass().getName()
								+ "). Will be null.");
				}
			}
		}
		

		// 1.2 - init content
		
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
					// The value is discarded. The read only checks that the field can be read as a
					// String; a non-String value throws ClassCastException, which is reported
					// below.
					String content = (String)mapping.getField().get(obj);
				}
				catch (Exception e)
				{
					iObjInfo.addMessage(mapping.getName(),
										0,
										"Content field '"
										+ mapping.getField().getName()
										+ "' could not be retreived.", 
										e);
				}
			}
		}

		// 2.1 - check attributes
		
		mappings = orphanMappings
			.getMappings(FieldMapping.ATTRIBUTE);
		for (int i = 0; i < mappings.length; ++i)
		{
			FieldMapping mapping = mappings[i];
			mapping.getField().setAccessible(true);
			
			Object val = null;
			try
			{
				val = mapping.getField().get(obj);
			}
			catch (Exception e)
			{
				iObjInfo.addMessage(mapping.getName(),
									0,
									"Attribute field '"
									+ mapping.getField().getName()
									+ "' could not be retreived.", 
									e);
				// An unreadable attribute gets no null or type check.
				continue;
			}
			
			// A null attribute is an error only when its use is required. An optional one is
			// accepted as absent.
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
				// 2.2 - check attributes type
				
				if ((XsdHelper.getSimpleType(mapping.getBaseClass()) == null)
					&& !schemaElt
						.getSchema()
						.getMethod()
						.isEnumeration(mapping.getBaseClass()))
				{
					// unsupported attribute type
					
					iObjInfo.addMessage(mapping.getName(),
										0,
										"Attribute '"
										+ mapping.getName()
										+ "' has an unsupported type: "
										+ mapping.getBaseClass()
										+ ".");
				}
			}
		}
		
		// 3.1 - init children nodes and simple children
		
		mappings = orphanMappings
			.getMappings(FieldMapping.CHILD_ELT);
		// Children are added and walked before the next mapping, so infos are stored in
		// depth-first order.
		for (int i = 0; i < mappings.length; ++i)
		{
			FieldMapping mapping = mappings[i];

			mapping.getField().setAccessible(true);
			Object val = null;
			try
			{
				val = mapping.getField().get(obj);
			}
			catch (Exception e)
			{
				iObjInfo.addMessage(mapping.getName(),
									0,
									"Child node field '"
									+ mapping.getField().getName()
									+ "' could not be retreived.", 
									e);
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
				if (mapping.getField().getType().isArray())
				{
					int len = Array.getLength(val);
					// Only one bound is reported per field. With minOccurs 1 and maxOccurs 3, a
					// length of 0 reports "at least 1", and a length of 4 reports "at most 3".
					// Either way, every element is still walked.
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

					for (int j=0; j<len; ++j)
					{
						// Elements are not null-checked here. A null element reaches
						// getObject().getClass() in the recursive call.
						Object v = Array.get(val, j);
						ObjInfo infoChild = new ObjInfo(iObjInfo, v);
						addInfo(infoChild);
						glueAndCheckObj(infoChild);
					}
				}
				// try as a simple mapping object
				else
				{
					ObjInfo infoChild = new ObjInfo(iObjInfo, val);
					addInfo(infoChild);
					glueAndCheckObj(infoChild);
				}
			}
		}
		
		// 3.2 - init collected nodes
		
		mappings = orphanMappings
			.getMappings(FieldMapping.DIRECT_CHILD_ELT);
		// Collected nodes get the same null, count and recursion rules as child nodes.
		for (int i = 0; i < mappings.length; ++i)
		{
			FieldMapping mapping = mappings[i];

			mapping.getField().setAccessible(true);
			Object val = null;
			try
			{
				val = mapping.getField().get(obj);
			}
			catch (Exception e)
			{
				iObjInfo.addMessage(mapping.getName(),
									0,
									"Collected node '"
									+ mapping.getField().getName()
									+ "' could not be retreived.", 
									e);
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
						ObjInfo infoChild = new ObjInfo(iObjInfo, v);
						addInfo(infoChild);
						glueAndCheckObj(infoChild);
					}
				}
				// try as a simple mapping object
				else
				{
					ObjInfo infoChild = new ObjInfo(iObjInfo, val);
					addInfo(infoChild);
					glueAndCheckObj(infoChild);
				}
			}
		}
	}
}

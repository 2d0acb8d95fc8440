/*
 * Builds a Java object tree from an XML document by reflection. Each element's namespace names a
 * Java package and its local name a class, which is created with its no-argument constructor. Its
 * fields are then filled from the schema's element mappings: ancestor references, text content,
 * attributes, named wrapper elements, and the remaining child elements matched by type. Every
 * created object gets an ObjInfo, linked to its parent's info and to its file and line. Most
 * problems become messages on those infos instead of exceptions, so a partial tree is still
 * returned. The static instantiate methods are the entry point, and initializeAll runs once, after
 * the whole tree exists.
 */
package org.ow2.opensuit.xmlmap;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.ow2.opensuit.xmlmap.impl.InitializableObjInfoHolder;
import org.ow2.opensuit.xmlmap.impl.ObjInfo;
import org.ow2.opensuit.xmlmap.interfaces.IInstantiationContext;
import org.ow2.opensuit.xmlmap.mapping.ElementMapping;
import org.ow2.opensuit.xmlmap.mapping.FieldMapping;
import org.ow2.opensuit.xmlmap.schema.ISchema;
import org.ow2.opensuit.xmlmap.schema.ISchemaElement;
import org.ow2.opensuit.xmlmap.schema.SchemasManager;
import org.ow2.opensuit.xmlmap.utils.XsdHelper;
import org.ow2.opensuit.xmlmap.utils.minidom.Parser;
import org.ow2.opensuit.xmlmap.utils.minidom.XmlAttribute;
import org.ow2.opensuit.xmlmap.utils.minidom.XmlElement;
import org.xml.sax.SAXException;

/**
 * The XML Document gives acces to the instantiated object tree.<br>
 * First create a new instantiator object by using the instantiate() method.
 *
 */
public class XmlInstantiator extends InitializableObjInfoHolder
{
  /**
   * Loader used by Class.forName to resolve element classes. It starts as this class's own loader
   * and is replaced by setClassLoader, which also hands it to the schema manager.
   */
  private ClassLoader classLoader;
  private URL mainDocUrl;
  /**
   * Used in two ways: as the fallback source of ancestor objects when no enclosing object has the
   * required type, and as the argument to initializeAll.
   */
  private IInstantiationContext instantiationContext;
  /**
   * Maps Java packages and classes to schemas. A schema is declared lazily the first time an
   * element from an unknown package is met.
   */
  private SchemasManager schemasMgr;
  /**
   * Stays null until instantiateMainDoc finishes. It is also null afterwards if the root element
   * could not be turned into an object.
   */
  private Object rootObject;

  /**
   * Private, so instances only come from the static instantiate methods, which always run
   * setClassLoader and instantiateMainDoc in that order.
   */
  private XmlInstantiator(URL iMainDocUrl, IInstantiationContext iInstantiationContext)
  {
    super();
    classLoader = XmlInstantiator.class.getClassLoader();
    this.mainDocUrl = iMainDocUrl;
    this.instantiationContext = iInstantiationContext;
    this.schemasMgr = new SchemasManager();
  }

  /**
   * Keeps the class lookup here and the schema manager's lookup on the same loader, so both see
   * the same classes.
   */
  private void setClassLoader(ClassLoader classLoader)
  {
    this.classLoader = classLoader;
    this.schemasMgr.setClassLoader(classLoader);
  }

  /**
   * @return the root object of this XML Document (result of the main document parsing).
   */
  public Object getRoot()
  {
    return rootObject;
  }

  /**
   * @return The application schemas associated with the XML Document.
   */
  public SchemasManager getSchemas()
  {
    return schemasMgr;
  }

  /**
   * Parses the main file and builds the whole tree, following imports recursively, before any
   * initialization runs.
   */
  private void instantiateMainDoc() throws IOException, SAXException,
      ParserConfigurationException, FactoryConfigurationError
  {
    XmlElement elt = Parser.parse(mainDocUrl);
    ObjInfo lDocInfo = new ObjInfo(null, null);
    lDocInfo.setLocation(mainDocUrl, 0);
    addInfo(lDocInfo);
    // Failures to create the root are recorded as messages on lDocInfo, and rootObject is then
    // null.
    rootObject = instanciateElt(lDocInfo, elt, mainDocUrl);
    // Runs only after every element, including those from imported files, has been created and
    // registered through addInfo.
    initializeAll(instantiationContext);
  }

  /**
   * Create a new XmlInstantiator object from the URL of an XML file.
   * @param xmlFileUrl The URL of the main XML document.
   * @return A new instantiator object.
   * @throws IOException When a file could not be read
   * @throws SAXException When a file contains errors
   * @throws ParserConfigurationException XML parser is wrongly configured
   * @throws FactoryConfigurationError
   */
  public final static XmlInstantiator instantiate(URL xmlFileUrl, IInstantiationContext instantiationContext)
      throws IOException, SAXException, ParserConfigurationException, FactoryConfigurationError
  {
    // Same as the three-argument form, using the loader that loaded this class.
    return instantiate(xmlFileUrl, instantiationContext, XmlInstantiator.class.getClassLoader());
  }

  /**
   * Create a new XmlInstantiator object from the URL of an XML file.
   * @param xmlFileUrl The URL of the main XML document.
   * @return A new instantiator object.
   * @throws IOException When a file could not be read
   * @throws SAXException When a file contains errors
   * @throws ParserConfigurationException XML parser is wrongly configured
   * @throws FactoryConfigurationError
   */
  public final static XmlInstantiator instantiate(URL xmlFileUrl, IInstantiationContext instantiationContext, ClassLoader classLoader)
      throws IOException, SAXException, ParserConfigurationException, FactoryConfigurationError
  {
    XmlInstantiator doc = new XmlInstantiator(xmlFileUrl, instantiationContext);
    // Must come before instantiateMainDoc, because element classes are resolved through this
    // loader while the document is parsed.
    doc.setClassLoader(classLoader);
    doc.instantiateMainDoc();
    return doc;
  }

  /**
   * Parses an imported file and builds its root element directly under parentInfo. The imported
   * object therefore takes the place of the Import_ element inside the enclosing object. Parse and
   * I/O errors are thrown to the caller, which turns them into messages.
   */
  protected Object instantiateChild(URL xmlFile, ObjInfo parentInfo) throws IOException, SAXException,
      ParserConfigurationException, FactoryConfigurationError
  {
    return instanciateElt(parentInfo, Parser.parse(xmlFile), xmlFile);
  }

  /**
   * Returns true for types XsdHelper parses directly, and for types whose declaring schema reports
   * them as an enumeration or a simple type. Returns false when no schema declares the type. The
   * result decides whether an attribute or named element is parsed from text or instantiated as an
   * element.
   */
  private boolean isSimpleType(Class type)
  {
    //Java Simple Types
    if (XsdHelper.getSimpleType(type) != null)
      return true;

    //Project Simple types
    ISchema declaringSchema = schemasMgr.getDeclaringSchema(type);
    if (declaringSchema == null)
      return false;

    //Enumeration or subtype
    if (declaringSchema.getMethod().isEnumeration(type))
      return true;
    if (declaringSchema.getMethod().isSimpleType(type))
      return true;

    return false;
  }

  /**
   * Turns a text value into an instance of simpleType in one of three ways. Base Java types are
   * parsed by XsdHelper. Enumeration types are looked up by item. Schema simple subtypes are built
   * recursively: first the base value is parsed, then an instance is created and that base value
   * is stored in each CONTENT field. Unlike instanciateElt, it reports failure by throwing, and
   * every caller converts the exception into a message and skips the field.
   */
  private Object instanciateSimpleType(ObjInfo parentInfo, Class simpleType, String stringValue, int line, URL xmlFile)
      throws Exception
  {
    //Java Simple Types
    if (XsdHelper.getSimpleType(simpleType) != null)
    {
      try
      {
        return XsdHelper.parseSimpleType(stringValue, simpleType);
      }
      catch (Exception e)
      {
        // The parser's exception is kept as the cause, so the original failure stays available
        // behind the wrapped message.
        throw new Exception("Could not parse base simple type '" + simpleType.getName() + "' (" + stringValue + "): "
            + e.getMessage(), e);
      }
    }

    //Project Simple types
    ISchema declaringSchema = schemasMgr.getDeclaringSchema(simpleType);
    // Reached for a type that is neither a base type nor declared by any known schema.
    if (declaringSchema == null)
      throw new Exception("Not a simple type '" + simpleType.getName() + "'.");

    //Enumeration
    if (declaringSchema.getMethod().isEnumeration(simpleType))
    {
      // A null item means no enumeration member matches the text, for example a typo in the
      // attribute value.
      Object lVal = declaringSchema.getMethod().getEnumItem(simpleType, stringValue);
      if (lVal == null)
        throw new Exception("Value '" + stringValue + "' does not correspond to any element in enumeration '"
            + simpleType.getName() + "'.");
      return lVal;
    }

    //simpleType subtype
    if (declaringSchema.getMethod().isSimpleType(simpleType))
    {
      ISchemaElement schemaElt = declaringSchema.getElement(simpleType);
      Object base = null;
      try
      {
        // The base type may itself be a subtype, so the recursion continues until a base Java type
        // or an enumeration is reached. Each level parses the same string.
        base = instanciateSimpleType(parentInfo, schemaElt.getSchema().getMethod().getBaseSimpleType(
            simpleType), stringValue, line, xmlFile);
      }
      catch (Exception e)
      {
        throw new Exception("Could not get base simple type value for '" + simpleType.getName() + "': " + e.getMessage());
      }

      //Create Object
      Object obj = null;
      try
      {
        // Needs an accessible no-argument constructor; otherwise one of the three failures below
        // is rethrown as a plain Exception.
        obj = simpleType.newInstance();
      }
      catch (IllegalArgumentException e)
      {
        throw new Exception("IllegalArgumentException while invoking " + simpleType.getName() + " default constructor: "
            + e.getMessage());
      }
      catch (InstantiationException e)
      {
        throw new Exception("InstantiationException while invoking " + simpleType.getName() + " default constructor: "
            + e.getMessage());
      }
      catch (IllegalAccessException e)
      {
        throw new Exception("IllegalAccessException while invoking " + simpleType.getName() + " default constructor: "
            + e.getMessage());
      }

      //Create obj info
      ObjInfo info = new ObjInfo(parentInfo, obj);
      info.setLocation(xmlFile, line);
      addInfo(info);

      //Fill ancestor children
      ElementMapping mappings = schemaElt.getSchema().getMethod().getElementMappings(obj.getClass(), true);

      // Problems found while building the mappings are copied onto this object's info, one message
      // per error, before any field is filled.
      for (int i = 0; i < mappings.getMappingErrors().length; i++)
        info.addMessage(null, 0, mappings.getMappingErrors()[i].getMessage());

      FieldMapping[] ancestorMappings = mappings.getMappings(FieldMapping.ANCESTOR);
      for (int i = 0; i < ancestorMappings.length; i++)
      {
        FieldMapping fieldMapping = ancestorMappings[i];
        boolean found = false;
        //Try to find the ancestor in instantiated objects
        ObjInfo ancestor = parentInfo;
        while (ancestor != null)
        {
          // isInstance(null) is false, so infos without an object, such as the document info or an
          // import info, never match and are simply passed through.
          if (fieldMapping.getField().getType().isInstance(ancestor.getObject()))
          {
            found = true;
            try
            {
              fieldMapping.getField().setAccessible(true);
              fieldMapping.getField().set(obj, ancestor.getObject());
            }
            catch (IllegalArgumentException e)
            {
              info.addMessage(fieldMapping.getName(), 2, "Ancestor field '"
                  + fieldMapping.getField().getName() + "' type (" + fieldMapping.getBaseClass().getName()
                  + ") is not compatible with the parent type: " + ancestor.getObject().getClass().getName()
                  + ". Will be null.");
            }
            catch (IllegalAccessException e)
            {
              info.addMessage(fieldMapping.getName(), 0, "Ancestor field '"
                  + fieldMapping.getField().getName() + "' cannot be set in class '" + obj.getClass().getName()
                  + "'.");
            }
            // Stops at the first match even if setting the field failed, so more distant ancestors
            // of a compatible type are never tried.
            break;
          }
          ancestor = ancestor.getParent();
        }

        //Otherwise, take it from the instantiation context
        if (!found)
        {
          Object ancestorObj = instantiationContext.getAncestor(fieldMapping.getField().getType());
          if (ancestorObj != null)
          {
            found = true;
            try
            {
              fieldMapping.getField().setAccessible(true);
              fieldMapping.getField().set(obj, ancestorObj);
            }
            catch (IllegalArgumentException e)
            {
              info.addMessage(fieldMapping.getName(), 2, "Ancestor field '"
                  + fieldMapping.getField().getName() + "' type (" + fieldMapping.getBaseClass().getName()
                  + ") is not compatible with the parent type: " + ancestorObj.getClass().getName()
                  + ". Will be null.");
            }
            catch (IllegalAccessException e)
            {
              info.addMessage(fieldMapping.getName(), 0, "Ancestor field '"
                  + fieldMapping.getField().getName() + "' cannot be set in class '" + obj.getClass().getName() + "'.");
            }
          }
        }
      }

      //Fill content mappings
      FieldMapping[] contentMappings = mappings.getMappings(FieldMapping.CONTENT);
      // Each CONTENT field receives the same parsed base value.
      if (contentMappings.length > 0)
      {
        for (int i = 0; i < contentMappings.length; i++)
        {
          FieldMapping fieldMapping = contentMappings[i];
          try
          {
            fieldMapping.getField().setAccessible(true);
            fieldMapping.getField().set(obj, base);
          }
          catch (IllegalArgumentException e)
          {
            info.addMessage(fieldMapping.getName(), 0, "Content field '"
                + fieldMapping.getField().getName() + "' is not of expected type (" + base.getClass().getName()
                + "): " + fieldMapping.getClass().getName());
          }
          catch (IllegalAccessException e)
          {
            info.addMessage(fieldMapping.getName(), 0, "Content field '"
                + fieldMapping.getField().getName() + "' cannot be set in class '" + obj.getClass().getName() + "'.");
          }
        }
      }
      else
      {
        // Without a content mapping the base value is lost, but the object is still returned so
        // the caller can continue.
        info.addMessage(null, 0, "SimpleType object '" + simpleType.getName()
            + "' must declare a content mapping to get the base XSD type.");
      }

      return obj;
    }

    // Reached when the declaring schema reports the type as neither an enumeration nor a simple
    // type.
    throw new Exception("Not a simple type '" + simpleType.getName() + "'.");
  }

  /**
   * Creates the object for one element and fills it, recursing into child elements. The order is:
   * imports, class lookup, schema lookup, version check, construction, registration, ancestors,
   * content, attributes, named child elements, and then the remaining children matched by type.
   * Returns null after recording a message when nothing could be created. Callers treat null as
   * "no object" and drop it. The new info is built before any child is created, so the ancestor
   * search of each child finds this object.
   */
  private Object instanciateElt(ObjInfo parentInfo, XmlElement iNode, URL xmlFile)
  {
    //Look for a tag using framework not to instanciate 
    String lNsAndTag = iNode.getTagName();
    // Any element whose local name starts with Import_, in any namespace, is replaced by the root
    // object of another file. Its info has a null object and serves only to locate messages about
    // the import itself.
    if (iNode.getLocalName().startsWith("Import_"))
    {
      ObjInfo info = new ObjInfo(parentInfo, null);
      info.setLocation(xmlFile, iNode.getLine());
      addInfo(info);
      String file = iNode.getAttribute("File");
      if (file == null)
      {
        info.addMessage("File", 0, "Attribute File expected on an Import element.");
        return null;
      }
      try
      {
        StringBuffer fileUrl = new StringBuffer();
        // Resolves File against the importing file's directory. Everything up to and including the
        // last '/' is kept. For example, /app/conf/main.xml with File="parts/menu.xml" gives
        // /app/conf/parts/menu.xml. With no '/' the index is -1, so File is used alone.
        int idx = xmlFile.getFile().lastIndexOf('/');
        fileUrl.append(xmlFile.getFile().substring(0, idx + 1));
        fileUrl.append(file);

        // Protocol, host, port and path are carried over from the importing URL.
        URL xmlFileUrl = new URL(xmlFile.getProtocol(), xmlFile.getHost(), xmlFile.getPort(), fileUrl.toString());
        return instantiateChild(xmlFileUrl, parentInfo);
      }
      catch (Exception e)
      {
        // Only exceptions from building the URL or parsing the file arrive here. Problems inside
        // the imported content become messages on its own infos.
        info.addMessage("File", 0, "Error while importing document '" + file + "'.", e);
        e.printStackTrace();
        return null;
      }
    }

    //If no intrinsic tag, load class corresponding to the inspected tag
    String javaPackage = iNode.getNamespaceURI();
    String version = null;
    if (javaPackage.startsWith("xmlmap://"))
    {
      int idx = javaPackage.indexOf('/', 9);
      if (idx < 0)
        idx = javaPackage.length();
      else
      {
        version = javaPackage.substring(idx + 1);
        if (version.equals("unversioned"))
          version = null;
      }
      javaPackage = javaPackage.substring(9, idx);
    }
    Class c = null;
    try
    {
      // The class name is package + "." + local name, loaded and initialized through classLoader.
      // If it is missing, the message goes on the parent, and this element and its whole subtree
      // are skipped.
      c = Class.forName(javaPackage + "." + iNode.getLocalName(), true, classLoader);
    }
    catch (ClassNotFoundException e)
    {
      parentInfo.addMessage(null, 0, "No class found for tag '" + lNsAndTag + "'.");
      return null;
    }

    //Declare schema
    ISchema schema = schemasMgr.getSchema(javaPackage);
    if (schema == null)
    {
      String prefix = null;
      int idx = iNode.getTagName().indexOf(':');
      if (idx > 0)
        prefix = iNode.getTagName().substring(0, idx);
      schema = schemasMgr.declareSchema(prefix, null, javaPackage);
    }

    // Both versions null, or equal strings, count as a match. Any other combination records a
    // warning on the parent, and creation goes on regardless. For example, version "1.2" against a
    // schema with no version warns.
    if ((version == null && schema.getVersion() != null) || (version != null && !version.equals(schema.getVersion())))
    {
      parentInfo.addMessage(null, 2, "Child element " + iNode.getTagName()
          + " refers to schema " + iNode.getNamespaceURI() + " that doesn't match schema version: "
          + schema.getNamespace() + ". This may cause errors.");
    }

    //Create object
    Object obj = null;
    try
    {
      // Needs an accessible no-argument constructor. Each failure is recorded on the parent and
      // the element is dropped.
      obj = c.newInstance();
    }
    catch (IllegalArgumentException e)
    {
      parentInfo.addMessage(null, 0, "IllegalArgumentException while invoking " + c.getName()
          + " default constructor: " + e.getMessage());
      return null;
    }
    catch (InstantiationException e)
    {
      parentInfo.addMessage(null, 0, "InstantiationException while invoking " + c.getName()
          + " default constructor: " + e.getMessage());
      return null;
    }
    catch (IllegalAccessException e)
    {
      parentInfo.addMessage(null, 0, "IllegalAccessException while invoking " + c.getName()
          + " default constructor: " + e.getMessage());
      return null;
    }
    // Used only to reach the schema whose mapping method describes this class's fields.
    ISchemaElement schemaElt = schemasMgr.getElement(obj.getClass());

    ObjInfo info = new ObjInfo(parentInfo, obj);
    info.setLocation(xmlFile, iNode.getLine());
    // Registered before any field is filled, so messages below and children created later all
    // locate themselves under this element's line.
    addInfo(info);

    //Fill ancestor children
    ElementMapping mappings = schemaElt.getSchema().getMethod().getElementMappings(obj.getClass(), true);

    for (int i = 0; i < mappings.getMappingErrors().length; i++)
      info.addMessage(null, 0, mappings.getMappingErrors()[i].getMessage());

    FieldMapping[] ancestorMappings = mappings.getMappings(FieldMapping.ANCESTOR);
    for (int i = 0; i < ancestorMappings.length; i++)
    {
      FieldMapping fieldMapping = ancestorMappings[i];
      boolean found = false;
      //Try to find the ancestor in instantiated objects
      ObjInfo ancestor = parentInfo;
      while (ancestor != null)
      {
        if (fieldMapping.getField().getType().isInstance(ancestor.getObject()))
        {
          found = true;
          try
          {
            fieldMapping.getField().setAccessible(true);
            fieldMapping.getField().set(obj, ancestor.getObject());
          }
          catch (IllegalArgumentException e)
          {
            info.addMessage(fieldMapping.getName(), 2, "Ancestor field '"
                + fieldMapping.getField().getName() + "' type (" + fieldMapping.getBaseClass().getName()
                + ") is not compatible with the parent type: " + ancestor.getObject().getClass().getName()
                + ". Will be null.");
          }
          catch (IllegalAccessException e)
          {
            info.addMessage(fieldMapping.getName(), 0, "Ancestor field '"
                + fieldMapping.getField().getName() + "' cannot be set in class '" + obj.getClass().getName() + "'.");
          }
          break;
        }
        ancestor = ancestor.getParent();
      }

      //Otherwise, take it from the instantiation context
      if (!found)
      {
        Object ancestorObj = instantiationContext.getAncestor(fieldMapping.getField().getType());
        if (ancestorObj != null)
        {
          found = true;
          try
          {
            fieldMapping.getField().setAccessible(true);
            fieldMapping.getField().set(obj, ancestorObj);
          }
          catch (IllegalArgumentException e)
          {
            info.addMessage(fieldMapping.getName(), 2, "Ancestor field '"
                + fieldMapping.getField().getName() + "' type (" + fieldMapping.getBaseClass().getName()
                + ") is not compatible with the parent type: " + ancestorObj.getClass().getName()
                + ". Will be null.");
          }
          catch (IllegalAccessException e)
          {
            info.addMessage(fieldMapping.getName(), 0, "Ancestor field '"
                + fieldMapping.getField().getName() + "' cannot be set in class '" + obj.getClass().getName() + "'.");
          }
        }
      }
    }

    //Fill content mapping
    FieldMapping[] contentMappings = mappings.getMappings(FieldMapping.CONTENT);
    // The element's own text is parsed into the type of each CONTENT field. A parse failure skips
    // only that field.
    if (contentMappings.length > 0)
    {
      for (int i = 0; i < contentMappings.length; i++)
      {
        FieldMapping fieldMapping = contentMappings[i];
        Object value = null;
        try
        {
          value = instanciateSimpleType(info, fieldMapping.getField().getType(), iNode.getContent(), iNode.getLine(), xmlFile);
        }
        catch (Exception e)
        {
          info.addMessage(fieldMapping.getName(), 0, "Content mapping could not be parsed as simple type '"
              + fieldMapping.getField().getType() + "'.", e);
          continue;
        }
        try
        {
          fieldMapping.getField().setAccessible(true);
          fieldMapping.getField().set(obj, value);
        }
        catch (IllegalArgumentException e)
        {
          info.addMessage(fieldMapping.getName(), 0, "Content field '"
              + fieldMapping.getField().getName() + "' is not of expected type ("
              + fieldMapping.getField().getType().getName() + "): " + value);
        }
        catch (IllegalAccessException e)
        {
          info.addMessage(fieldMapping.getName(), 0, "Content field '"
              + fieldMapping.getField().getName() + "' cannot be set in class '" + obj.getClass().getName() + "'.");
        }
      }
    }

    //Fill attributes ::: first instanciate attribute, filter out meta-attributes
    List attributes = new ArrayList();
    Collection attrs = iNode.getAttributes();
    if (attrs != null)
    {
      Iterator it = attrs.iterator();
      while (it.hasNext())
      {
        XmlAttribute attr = (XmlAttribute) it.next();
        //Filter out meta-attributes
        if ("http://www.w3.org/2001/XMLSchema-instance".equals(attr.getNamespaceURI()))
          continue;
        if (attr.getName().equals("xmlns") || attr.getName().startsWith("xmlns:"))
          continue;

        attributes.add(attr);
      }
    }
    FieldMapping[] attrMappings = mappings.getMappings(FieldMapping.ATTRIBUTE);
    //Look for each attribute mapping
    for (int i = attrMappings.length - 1; i >= 0; i--)
    {
      FieldMapping fieldMapping = attrMappings[i];
      XmlAttribute attr = null;
      for (int j = 0; j < attributes.size(); j++)
      {
        XmlAttribute curAttr = (XmlAttribute) attributes.get(j);
        if (fieldMapping.getName().equals(curAttr.getLocalName()))
        {
          attr = curAttr;
          break;
        }
      }

      //When found, retrieve value
      if (attr != null)
      {
        // Cleared before parsing, so a value that fails to parse is reported once, as a parse
        // error, and not also as a missing required attribute.
        attrMappings[i] = null;
        String textVal = attr.getValue();
        attributes.remove(attr);

        // Only simple types can come from attribute text. A complex field named by an attribute
        // gets an error and stays unset.
        if (isSimpleType(fieldMapping.getBaseClass()))
        {
          Object val = null;
          try
          {
            val = instanciateSimpleType(info, fieldMapping.getBaseClass(), textVal, iNode.getLine(), xmlFile);
          }
          catch (Exception e)
          {
            info.addMessage(fieldMapping.getName(), 0, "Simple type attribute '"
                + fieldMapping.getName() + "' could not be parsed.", e);
            continue;
          }
          try
          {
            fieldMapping.getField().setAccessible(true);
            fieldMapping.getField().set(obj, val);
          }
          catch (IllegalArgumentException e)
          {
            info.addMessage(fieldMapping.getName(), 0, "Attribute '" + fieldMapping.getName()
                + "' was not casted to the expected type (expected: " + fieldMapping.getField().getType().getName()
                + " / cast: " + ((val == null) ? "?" : val.getClass().getName()) + ")");
          }
          catch (IllegalAccessException e)
          {
            info.addMessage(fieldMapping.getName(), 0, "Field '" + fieldMapping.getField().getName()
                + "' cannot be set in class '" + obj.getClass().getName() + "'.");
          }
        }
        else
        {
          info.addMessage(fieldMapping.getName(), 0, "Field '" + fieldMapping.getField().getName()
              + "' is not a simple type: cannot be mapped to an attribute.");
        }
      }
    }

    //Check that all attributes have been retrieved
    for (int i = 0; i < attributes.size(); i++)
    {
      XmlAttribute attr = (XmlAttribute) attributes.get(i);
      info.addMessage(null, 0, "Attribute '" + attr.getName()
          + "' does not match to any field of the class '" + obj.getClass() + "'.");
    }

    //Check that all required attributes have been retrieved
    for (int i = 0; i < attrMappings.length; i++)
    {
      FieldMapping fieldMapping = attrMappings[i];
      // minOccurs above zero marks a required attribute. A mapping with minOccurs 0 that found no
      // attribute passes silently.
      if ((fieldMapping != null) && (fieldMapping.getMinOccurs() > 0))
      {
        info.addMessage(fieldMapping.getName(), 0, "Attribute '" + fieldMapping.getName()
            + "' required.");
      }
    }

    //Fill XML elements ::: get XML element children
    List childrenElts = new ArrayList();
    // Only element nodes are kept. Text and other node kinds between children are ignored for
    // field mapping.
    List childrenList = iNode.getChildren();
    if (childrenList != null)
    {
      for (int j = 0; j < childrenList.size(); j++)
      {
        if (childrenList.get(j) instanceof XmlElement)
          childrenElts.add(childrenList.get(j));
      }
    }
    FieldMapping[] childMappings = mappings.getMappings(FieldMapping.CHILD_ELT);
    // Look for each child mapping
    for (int i = childMappings.length - 1; i >= 0; i--)
    {
      FieldMapping fieldMapping = childMappings[i];

      //Check if child exists
      XmlElement mappedElement = null;
      for (int j = 0; j < childrenElts.size(); j++)
      {
        XmlElement curElt = (XmlElement) childrenElts.get(j);
        if (fieldMapping.getName().equals(curElt.getLocalName()))
        {
          mappedElement = curElt;
          break;
        }
      }
      if (mappedElement != null)
      {
        // Records where the field was set so later messages about it can point at the wrapper's
        // line.
        info.setMappingLocation(fieldMapping.getName(), mappedElement.getLine());
        childrenElts.remove(mappedElement);
        childMappings[i] = null;

        if (!isSimpleType(fieldMapping.getBaseClass()))
        {
          // Create array object
          List arrayElements = new ArrayList();
          for (int k = 0; k < mappedElement.getChildren().size(); k++)
          {
            if (mappedElement.getChildren().get(k) instanceof XmlElement)
              arrayElements.add(mappedElement.getChildren().get(k));
          }

          // The bounds are checked against the number of element children in the wrapper, before
          // any of them is created. A violation only adds a message; filling goes on.
          if (arrayElements.size() < fieldMapping.getMinOccurs())
            info.addMessage(fieldMapping.getName(), 0, "Child node '" + fieldMapping.getName()
                + "' expects at least " + fieldMapping.getMinOccurs() + " children.");
          else
            if (arrayElements.size() > fieldMapping.getMaxOccurs())
              info.addMessage(fieldMapping.getName(), 0, "Child node '" + fieldMapping.getName()
                  + "' expects at most " + fieldMapping.getMaxOccurs() + " children.");

          // An empty wrapper leaves the field at its default value.
          if (arrayElements.size() > 0)
          {
            if (fieldMapping.getField().getType().isArray())
            {
              // If the field is already an array, contains several object/array
              Class baseType = fieldMapping.getField().getType().getComponentType();

              List arrayObjects = new ArrayList();
              for (int j = 0; j < arrayElements.size(); j++)
              {
                XmlElement elt = (XmlElement) arrayElements.get(j);
                // Null results are dropped without another message, because the reason was already
                // recorded on this object's info. For example, three children with one unknown
                // class and one of the wrong type give an array of length 1.
                Object o = instanciateElt(info, elt, xmlFile);
                if (o != null)
                {
                  if (!baseType.isInstance(o))
                    info.addMessage(fieldMapping.getName(), 0,
                        "Child element is not of expected type: '" + baseType.getName() + "'.");
                  else
                    arrayObjects.add(o);
                }
              }

              // Create the array
              Object arr = Array.newInstance(baseType, arrayObjects.size());
              for (int j = 0; j < arrayObjects.size(); j++)
              {
                Array.set(arr, j, arrayObjects.get(j));
              }

              // Set it
              try
              {
                fieldMapping.getField().setAccessible(true);
                fieldMapping.getField().set(obj, arr);
              }
              catch (IllegalArgumentException e)
              {
                info.addMessage(fieldMapping.getName(), 0, "Instanciated elements array '"
                    + fieldMapping.getName() + "' is not of the expected type (expected: " + baseType.getName()
                    + "[] / instanciated: " + arr.getClass().getComponentType().getName() + "[])");
              }
              catch (IllegalAccessException e)
              {
                info.addMessage(fieldMapping.getName(), 0, "Field '"
                    + fieldMapping.getField().getName() + "' cannot be set in class '" + obj.getClass().getName()
                    + "'.");
              }
            }
            else
            {
              // Single object
              if (arrayElements.size() > 1)
                info.addMessage(fieldMapping.getName(), 0, "Only one '" + fieldMapping.getName()
                    + "' child node expected.");
              // Only the first child is created. Any further children are reported above but never
              // instantiated.
              XmlElement elt = (XmlElement) arrayElements.get(0);
              Object o = instanciateElt(info, elt, xmlFile);
              if (o != null)
              {
                if (!fieldMapping.getField().getType().isInstance(o))
                  info.addMessage(fieldMapping.getName(), 0,
                      "Child element is not of expected type: '" + fieldMapping.getField().getType().getName() + "'.");
                else
                {
                  try
                  {
                    fieldMapping.getField().setAccessible(true);
                    fieldMapping.getField().set(obj, o);
                  }
                  catch (IllegalArgumentException e)
                  {
                    info.addMessage(fieldMapping.getName(), 0, "Instanciated element '"
                        + fieldMapping.getName() + "' is not of the expected type (expected: "
                        + fieldMapping.getField().getType().getName() + " / instanciated: " + o.getClass().getName()
                        + ")");
                  }
                  catch (IllegalAccessException e)
                  {
                    info.addMessage(fieldMapping.getName(), 0, "Field '"
                        + fieldMapping.getField().getName() + "' cannot be set in class '" + obj.getClass().getName()
                        + "'.");
                  }
                }
              }
            }
          }
        }
        else
        {
          Object val = null;
          try
          {
            // For a simple-typed named element, the wrapper's text content is parsed instead of
            // its children.
            val = instanciateSimpleType(info, fieldMapping.getBaseClass(), mappedElement.getContent(), mappedElement.getLine(), xmlFile);
          }
          catch (Exception e)
          {
            info.addMessage(fieldMapping.getName(), 0, "Simple type element '"
                + fieldMapping.getName() + "' could not be parsed.", e);
            continue;
          }
          try
          {
            fieldMapping.getField().setAccessible(true);
            fieldMapping.getField().set(obj, val);
          }
          catch (IllegalArgumentException e)
          {
            info.addMessage(fieldMapping.getName(), 0, "Element '" + fieldMapping.getName()
                + "' was not casted to the expected type (expected: " + fieldMapping.getField().getType().getName()
                + " / cast: " + val.getClass().getName() + ")");
          }
          catch (IllegalAccessException e)
          {
            info.addMessage(fieldMapping.getName(), 0, "Field '" + fieldMapping.getField().getName()
                + "' cannot be set in class '" + obj.getClass().getName() + "'.");
          }
        }
      }
    }
    // Check that all required childs have been retrieved
    for (int i = 0; i < childMappings.length; i++)
    {
      FieldMapping fieldMapping = childMappings[i];
      // A required mapping whose slot is still non-null had no element with its name.
      if ((fieldMapping != null) && (fieldMapping.getMinOccurs() > 0))
      {
        info.addMessage(fieldMapping.getName(), 0, "Child node '" + fieldMapping.getName()
            + "' is required for class '" + obj.getClass() + "'.");
      }
    }

    //Fill children objects ::: create all children
    List collectableObjs = new ArrayList();
    // Creates every child not taken by a named mapping. The loop runs backwards so remove(i) never
    // shifts an unvisited entry. Inserting at index 0 keeps collectableObjs in document order.
    // Afterwards childrenElts and collectableObjs are parallel: index i of one produced index i of
    // the other. Children are therefore created last to first.
    for (int i = childrenElts.size() - 1; i >= 0; i--)
    {
      XmlElement curElt = (XmlElement) childrenElts.get(i);
      Object o = instanciateElt(info, curElt, xmlFile);
      if (o == null)
      {
        childrenElts.remove(i);
      }
      else
        collectableObjs.add(0, o);
    }
    // Look for each children collect mapping
    FieldMapping[] collectedMappings = mappings.getMappings(FieldMapping.DIRECT_CHILD_ELT);
    // DIRECT_CHILD_ELT mappings are processed last to first. Each one takes every remaining object
    // that is an instance of its base class, removing it and its element from both parallel lists.
    // When types overlap, a mapping later in the array claims objects first. For example, with
    // [Object-typed X, Widget-typed Y], Y gets the widgets and X gets the rest.
    for (int i = collectedMappings.length - 1; i >= 0; i--)
    {
      FieldMapping fieldMapping = collectedMappings[i];
      Class baseType = fieldMapping.getBaseClass();

      // Retrieve matching objects / elements
      List matchingObjects = new ArrayList();
      List matchingElements = new ArrayList();
      // A backward scan with insertion at index 0 keeps the matches in document order while
      // removing from both lists at the same index.
      for (int j = collectableObjs.size() - 1; j >= 0; j--)
      {
        Object o = collectableObjs.get(j);
        if (baseType.isInstance(o))
        {
          collectableObjs.remove(j);
          Object elt = childrenElts.remove(j);
          matchingObjects.add(0, o);
          matchingElements.add(0, elt);
        }
      }
      if (matchingElements.size() > 0)
      {
        // The field is located at the line of its first matching element in the document.
        info.setMappingLocation(fieldMapping.getName(), ((XmlElement) matchingElements.get(0)).getLine());
      }

      // Unlike the named case, these bounds count objects actually created and matched, so
      // children whose class could not be found do not count.
      if (matchingObjects.size() < fieldMapping.getMinOccurs())
        info.addMessage(fieldMapping.getName(), 0, "Child node '" + fieldMapping.getName()
            + "' expects at least " + fieldMapping.getMinOccurs() + " children.");
      else
        if (matchingObjects.size() > fieldMapping.getMaxOccurs())
          info.addMessage(fieldMapping.getName(), 0, "Child node '" + fieldMapping.getName()
              + "' expects at most " + fieldMapping.getMaxOccurs() + " children.");

      // If correct, set the field
      if (matchingObjects.size() > 0)
      {
        // The array is built with the mapping's base class as its component type, and its length
        // equals the number of matches.
        if (fieldMapping.getField().getType().isArray())
        {
          Object arr = Array.newInstance(baseType, matchingObjects.size());
          for (int j = 0; j < matchingObjects.size(); j++)
          {
            Array.set(arr, j, matchingObjects.get(j));
          }
          try
          {
            fieldMapping.getField().setAccessible(true);
            fieldMapping.getField().set(obj, arr);
          }
          catch (IllegalArgumentException e)
          {
            info.addMessage(fieldMapping.getName(), 0, "Instanciated elements array '"
                + fieldMapping.getName() + "' is not of the expected type (expected: " + baseType.getName()
                + "[] / instanciated: " + arr.getClass().getComponentType().getName() + "[])");
          }
          catch (IllegalAccessException e)
          {
            info.addMessage(fieldMapping.getName(), 0, "Field '" + fieldMapping.getField().getName()
                + "' cannot be set in class '" + obj.getClass().getName() + "'.");
          }
        }
        else
        {
          // Extra matches are reported, but they stay consumed, so they are not reported again as
          // unmatched.
          if (matchingObjects.size() > 1)
            info.addMessage(fieldMapping.getName(), 0, "Only one '" + fieldMapping.getName()
                + "' child node expected.");
          Object o = matchingObjects.get(0);
          try
          {
            fieldMapping.getField().setAccessible(true);
            fieldMapping.getField().set(obj, o);
          }
          catch (IllegalArgumentException e)
          {
            info.addMessage(fieldMapping.getName(), 0, "Instanciated element '"
                + fieldMapping.getName() + "' is not of the expected type (expected: "
                + fieldMapping.getField().getType().getName() + " / instanciated: " + o.getClass().getName() + ")");
          }
          catch (IllegalAccessException e)
          {
            info.addMessage(fieldMapping.getName(), 0, "Field '" + fieldMapping.getField().getName()
                + "' cannot be set in class '" + obj.getClass().getName() + "'.");
          }
        }
      }
    }
    // Check that all children have been retrieved
    for (int i = 0; i < childrenElts.size(); i++)
    {
      XmlElement elt = (XmlElement) childrenElts.get(i);
      Object o = collectableObjs.get(i);
      info.addMessage(null, 0, "Node '" + elt.getTagName() + "' (--> " + o.getClass()
          + ") does not match to any field of the class '" + obj.getClass() + "'.");
    }

    // Returned even when errors were recorded, so the tree stays usable and the messages stay
    // attached to their infos.
    return obj;
  }
}

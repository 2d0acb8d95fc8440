package org.ow2.opensuit.xmlmap;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.ow2.opensuit.xmlmap.annotations.XmlAncestor;
import org.ow2.opensuit.xmlmap.annotations.XmlAttribute;
import org.ow2.opensuit.xmlmap.annotations.XmlChild;
import org.ow2.opensuit.xmlmap.annotations.XmlChildren;
import org.ow2.opensuit.xmlmap.annotations.XmlContent;
import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.ow2.opensuit.xmlmap.annotations.XmlEnumeration;
import org.ow2.opensuit.xmlmap.annotations.XmlSimpleType;
import org.ow2.opensuit.xmlmap.annotations.XmlSubstitutionGroup;
import org.ow2.opensuit.xmlmap.mapping.FieldMapping;
import org.ow2.opensuit.xmlmap.mapping.IMappingMethod;
import org.ow2.opensuit.xmlmap.mapping.MappingError;

/**
 * This class uses annotations to map a java class to XML schemas.
 */

public class BindWithAnnotations extends IMappingMethod
{
  /** Cached field enumeration order: 0 unknown, 1 declaration order, -1 reverse order */
  private static int JVM_FIELD_ENUM_DIRECTION = 0;

  /** Test class used for field order check */
  private static class TestClass
  {
    private Object field1;
    private Object field2;
  }

  /** Check if enumeration order follows declaration order */
  private static boolean fieldEnumFollowsDeclaration()
  {
    if (JVM_FIELD_ENUM_DIRECTION == 0)
    {
      // Detect the order in which the JVM returns declared fields.
      Field [] fields = TestClass.class.getDeclaredFields();
      // getDeclaredFields() guarantees no particular order, so a two-field probe class reveals
      // whether this JVM returns fields in source order or reversed; the result is computed once
      // and cached in the static.
      JVM_FIELD_ENUM_DIRECTION = (fields[0].getName().equals("field1")?1:-1);
    }
    if (JVM_FIELD_ENUM_DIRECTION == 1)
      return true;
    return false;
  }

  /**
   * Check if a given class is a simple type. Here, checking for the annotation
   * 'XmlSimpleType' is sufficient.
   * @param c Class to check
   * @return True if the type is a simple type.
   */
  public boolean isSimpleType(Class c)
  {
    return (c.isAnnotationPresent(XmlSimpleType.class));
  }
  
  /**
   * Check if a class is an enumeration.
   */
  public boolean isEnumeration(Class c)
  {
    return (c.isAnnotationPresent(XmlEnumeration.class));
  }

  /**
   * Check if a class is importable.  An importable XML element has the
   * 'importable' flag of its substitution group annotation set.
   */
  public boolean isImportable(Class c)
  {
    XmlSubstitutionGroup annot = (XmlSubstitutionGroup) c.getAnnotation(XmlSubstitutionGroup.class);
    if (annot == null) return false;
    return annot.importable();
  }
  
  /**
   * Check if a class is a substitution group or not.
   * The 'XmlSubstitutionGroup' annotation is used to determine that answer
   */
  public boolean isSubstitutionGroup(Class c)
  {
    return c.isAnnotationPresent(XmlSubstitutionGroup.class);
  }

  /**
   * Check if a class corresponds to an xml element or not.
   */
  public boolean isXmlElement(Class c)
  {
    return c.isAnnotationPresent(XmlElement.class);
  }

  /**
   * Return the base simple type for a given simple type.
   */
  public Class getBaseSimpleType(Class simpleType)
  {
    XmlSimpleType annot = (XmlSimpleType) simpleType.getAnnotation(XmlSimpleType.class);
    if (annot == null) return null;
    return annot.base();
  }
  
  /**
   * Populate the list of fields by enumerating through class definitions and
   * searching for XML related annotations.
   */
  protected void populateMappings(List mappedFields, List mappingErrors, Class iClass, Class iExcludeFrom)
  {
    // Superclass fields are mapped first, so inherited mappings precede the subclass's own; the
    // walk stops at iExcludeFrom or at a class with no superclass.
    if (iClass.getSuperclass() != null && iClass.getSuperclass() != iExcludeFrom)
    {
      populateMappings(mappedFields, mappingErrors, iClass.getSuperclass(), iExcludeFrom);
    }

    Field [] fields = iClass.getDeclaredFields();

    boolean fieldsInDeclOrder = fieldEnumFollowsDeclaration();
    for (int i = 0; i < fields.length; i++)
    {
      try
      {
        // When the JVM enumerates fields in reverse, the index is flipped so mappings still follow
        // declaration order, e.g. with 3 fields, i=0 reads fields[2].
        int idx = fieldsInDeclOrder ? i : fields.length - i - 1;
        FieldMapping mapping = getXmlMapping(fields[idx]);
        if (mapping != null)
        {
          mappedFields.add(mapping);
        }
      }
      catch(MappingError e)
      {
        //  Collect all mapping errors to display error messages at once
        mappingErrors.add(e);
      }
    }
  }

  /**  Check for various mapping annotations on the specified field. */
  protected static FieldMapping getXmlMapping(Field field) throws MappingError
  {
    Annotation annot = null;

    //-------------- CHECK FOR ATTRIBUTES - ------------------------//
    if ((annot = field.getAnnotation(XmlAttribute.class)) != null)
    {
      // byte[] is the only array type accepted for an attribute; any other array type raises a
      // MappingError.
      if (field.getType().isArray() && field.getType() != byte[].class)
      {
        throw new MappingError("XmlMapping error in field '"+ field.getDeclaringClass().getName() +
                         "/" + field.getName() + "': mapping to an xmlattr involves the field type is not an array.");
      }

      XmlAttribute xannot = (XmlAttribute) annot;
      FieldMapping ret = new FieldMapping(field);
      ret.setType(FieldMapping.ATTRIBUTE);
      // "*" is the annotation default and means the field name is used as the attribute name.
      ret.setName( "*".equals(xannot.name()) ? field.getName() : xannot.name());
      ret.setMinOccurs(xannot.required() ? 1 : 0);
      ret.setMaxOccurs(1);
      return ret;
    }
    //-------------- CHECK FOR NODES -------------------------------//
    else if ((annot = field.getAnnotation(XmlChild.class)) != null)
    {
      XmlChild xannot = (XmlChild) annot;
      FieldMapping ret = new FieldMapping(field);
      ret.setType(xannot.direct() ? FieldMapping.DIRECT_CHILD_ELT : FieldMapping.CHILD_ELT);
      ret.setName( "*".equals(xannot.name()) ? field.getName() : xannot.name());
      ret.setMinOccurs(xannot.required() ? 1 : 0);
      ret.setMaxOccurs(1);
      return ret;
    }
    else if ((annot = field.getAnnotation(XmlChildren.class)) != null)
    {
      XmlChildren xannot = (XmlChildren) annot;
      FieldMapping ret = new FieldMapping(field);
      ret.setType(xannot.direct() ? FieldMapping.DIRECT_CHILD_ELT : FieldMapping.CHILD_ELT);
      ret.setName( "*".equals(xannot.name()) ? field.getName() : xannot.name());
      ret.setMinOccurs(xannot.minOccurs());
      ret.setMaxOccurs(xannot.maxOccurs());
      return ret;
    }
    else if (field.isAnnotationPresent(XmlContent.class))
    {
      FieldMapping ret = new FieldMapping(field);
      ret.setType(FieldMapping.CONTENT);
      return ret;
    }
    else if (field.isAnnotationPresent(XmlAncestor.class))
    {
      FieldMapping ret = new FieldMapping(field);
      ret.setType(FieldMapping.ANCESTOR);
      return ret;
    }
    // A field with none of these annotations is not mapped and is skipped by the caller.
    return null;
  }

  /** Caches the list of fields per entity */
  private Hashtable _class2Fields = new Hashtable();

  /**
   * Real Java enums use their constants; any other class is treated as a fake enum whose items are
   * its static fields of its own type.
   */
  public int getNbOfEnumItems(Class iEnumClass)
  {
    if (iEnumClass.isEnum())
    {
      // iEnumClass is a real Java enum.
      return iEnumClass.getEnumConstants().length;
    }
    // iEnumClass is a fake enum emulated with static fields of its own type.
    return _getFakeEnumItems(iEnumClass).length;
  }

  public Object getEnumItem(Class iEnumClass, String iName)
  {
    if (iEnumClass.isEnum())
      return Enum.valueOf(iEnumClass, iName);

    Field [] elements = _getFakeEnumItems(iEnumClass);
    for (int i=0; i<elements.length; i++)
    {
      if (elements[i].getName().equals(iName))
      {
        try
        {
          return elements[i].get(null);
        }
        catch(Exception e)
        {
          System.out.println("Enum Error:");
          e.printStackTrace();
        }
      }
    }
    return null;
  }

  public Object getEnumItem(Class iEnumClass, int iIndex)
  {
    if (iEnumClass.isEnum())
      return iEnumClass.getEnumConstants()[iIndex];

    Field [] elements = _getFakeEnumItems(iEnumClass);
    if (iIndex >= elements.length)
      return null;

    try
    {
      return elements[iIndex].get(null);
    }
    catch(Exception e)
    {
      System.out.println("Enum Error:");
      e.printStackTrace();
    }
    return null;
  }

  public String getEnumItemName(Class iEnumClass, int iIndex)
  {
    if (iEnumClass.isEnum())
      return ((Enum) iEnumClass.getEnumConstants()[iIndex]).name();

    Field[] elements = _getFakeEnumItems(iEnumClass);
    if (iIndex >= elements.length)
      return null;

    return elements[iIndex].getName();
  }

  public String getEnumItemName(Object iEnumValue)
  {
    if (iEnumValue instanceof Enum)
      return ((Enum)iEnumValue).name();

    // An item may be an anonymous subclass: its items are declared by the enumeration class.
    Class enumClass = iEnumValue.getClass();
    while (!isEnumeration(enumClass) && enumClass.getSuperclass() != null)
      enumClass = enumClass.getSuperclass();
    Field [] elements = _getFakeEnumItems(enumClass);
    for (int i=0; i<elements.length; i++)
    {
      try
      {
        // Identity comparison is used: only the exact constant instance matches, not an equal
        // copy.
        if (iEnumValue != elements[i].get(null))
          continue;

        return elements[i].getName();
      }
      catch(Exception e)
      {
        // ignore
      }
    }
    return null;
  }

  /** Returns the static fields of a fake enum class, cached per class. */
  private Field[] _getFakeEnumItems(Class iEnumClass)
  {
    Field [] elements = (Field[]) _class2Fields.get(iEnumClass);
    if (elements == null)
    {
      // The FAKE enum class is not cached yet: compute the list of static fields.
      // and store it into the cache.
      Vector elementFields = new Vector();
      Field [] fields = iEnumClass.getDeclaredFields();
      for (int i= 0; i<fields.length; i++)
      {
        // Only static fields whose declared type is exactly the class count as items;
        // subclass-typed or instance fields are excluded.
        if ((fields[i].getModifiers() & Modifier.STATIC) == 0)
          continue;

        if (!fields[i].getType().equals(iEnumClass))
          continue;

        // A private item is read like a public one.
        fields[i].setAccessible(true);
        elementFields.addElement(fields[i]);
      }
      elements = new Field[ elementFields.size() ];
      elementFields.copyInto(elements);
      // Entries stay in the map once added, and for each class the order follows
      // getDeclaredFields(), which also fixes item indexes.
      _class2Fields.put(iEnumClass, elements);
    }
    return elements;
  }
  
  public String getInstanceName(Locale locale, Object element)
  {
    return getElementTitle(locale, element.getClass());
  }

  public String getElementTitle(Locale iLocale, Class iComponentClass)
  {
    // The fully qualified class name serves as the title, whatever the locale.
    return iComponentClass.getName();
  }

  public String getElementDetails(Locale iLocale, Class iComponentClass)
  {
    XmlDoc annot = (XmlDoc) iComponentClass.getAnnotation(XmlDoc.class);
    if (annot == null) return null;
    return annot.value();
  }

  public String getMappingTitle(Locale locale, FieldMapping mapping)
  {
    return mapping.getName();
  }

  public String getMappingDetails(Locale locale, FieldMapping mapping)
  {
    XmlDoc annot = (XmlDoc) mapping.getField().getAnnotation(XmlDoc.class);
    if (annot == null) return null;
    return annot.value();
  }

  public String getEnumItemDetails(Locale locale, Class enumClass, String name)
  {
    try
    {
      Field f = enumClass.getDeclaredField(name);
      XmlDoc annot = (XmlDoc) f.getAnnotation(XmlDoc.class);
      if (annot == null) return null;
      return annot.value();
    }
    catch (SecurityException e)
    {
      // When the field cannot be looked up, the item name itself is returned as the details text.
      return name;
    }
    catch (NoSuchFieldException e)
    {
      return name;
    }
  }

}

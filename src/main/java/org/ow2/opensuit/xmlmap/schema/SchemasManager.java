package org.ow2.opensuit.xmlmap.schema;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.ow2.opensuit.xmlmap.impl.SchemaImpl;

/**
 * This class is the easiest way at hand to proceed to the initialization of a set of schemas.
 * Such an initialization can be performed on the information held by the class path if all of
 * the schemas own the package structure of the injected classes.
 */
public class SchemasManager {

  /**
   * Creates the manager, using the classloader the schema implementation has been loaded with.
   */
  public SchemasManager() {
    super();
    // The default is the loader of SchemaImpl, not the thread context loader. setClassLoader
    // replaces it.
    classLoader = SchemaImpl.class.getClassLoader();
  }

  private static ISchema[] SCHEMAS_ARRAY_TYPE = new ISchema[0];

  private static ISchemaElement[] ELTS_ARRAY_TYPE = new ISchemaElement[0];

  private List _schemas = new ArrayList();

  /**
   * Cache for getAllImplementors, keyed by the requested type and never cleared. Schemas declared
   * or elements added after a type's first lookup do not appear in its cached result.
   */
  private Hashtable _interface2Implementors = new Hashtable();

  private ClassLoader classLoader;

  /**
   * Return the classloader which is used to perform class loading. The current classloader is
   * either the one the schema implementation has been loaded with, or a classloader set using
   * the {@link #setClassLoader} method.
   */
  public ClassLoader getClassLoader() {
    return classLoader;
  }

  /**
   * Set the classloader to be used for loading the classes while analyzing classes libraries.
   */
  public void setClassLoader(ClassLoader iClassLoader) {
    classLoader = iClassLoader;
  }

  /**
   * Declares a schema into this schemas manager, or returns the one already declared for
   * the same package.
   *
   * @param iName the schema name to be used for referencing the schema
   * @param iLocator the schema locator
   * @param iImplementingPackage the java package where types for this schema are located
   * @return the declared schema.
   */
  public ISchema declareSchema(String iName, String iLocator, String iImplementingPackage) {
    // Declaring is idempotent per package. A repeated call returns the first schema and ignores
    // the new name and locator.
    ISchema ret = getSchema(iImplementingPackage);
    if (ret == null) {
      ret = new SchemaImpl(this, iName, iLocator, iImplementingPackage);
      _schemas.add(ret);
    }
    return ret;
  }

  /**
   * Return the schema declared for the specified package.
   *
   * @param iImplementingPackage the package with which the schema classes are to be found
   * @return the schema or <code>null</code> if not declared yet.
   */
  public ISchema getSchema(String iImplementingPackage) {
    for (int i = 0; i < _schemas.size(); i++) {
      ISchema schema = (ISchema) _schemas.get(i);
      // Exact package equality, unlike getDeclaringSchema, which matches by prefix.
      if (iImplementingPackage.equals(schema.getRootPackage()))
        return schema;
    }
    return null;
  }

  /**
   * Builds all schemes within this manager from the class path.
   *
   * @throws Exception
   */
  public void buildAllFromClassPath() throws Exception {
    for (int i = 0; i < _schemas.size(); i++) {
      // This cast holds because declareSchema only ever adds SchemaImpl instances.
      SchemaImpl schema = (SchemaImpl) _schemas.get(i);
      schema.buildFromClassPath();
    }
  }

  /**
   * Return the list of all schemes currently declared.
   */
  public ISchema[] getAllSchemas() {
    return (ISchema[]) _schemas.toArray(SCHEMAS_ARRAY_TYPE);
  }

  /**
   * Return the element for the specified class from its declaring schema.
   *
   * @param iClass the class to look up
   * @return a found element or <code>null</code> if not found.
   */
  public ISchemaElement getElement(Class iClass) {
    SchemaImpl schema = (SchemaImpl) getDeclaringSchema(iClass);
    if (schema == null)
      return null;
    return schema.getElement(iClass);
  }

  /**
   * Return all concrete implementers of a specified interface or class, whenever Substitution
   * groups are in use in the schema. Results are cached per requested type.
   *
   * @return a not <code>null</code> array which might be empty if nothing can be found.
   */
  public ISchemaElement[] getAllImplementors(Class iSubstitution) {
    ISchemaElement[] ret = (ISchemaElement[]) _interface2Implementors
        .get(iSubstitution);
    if (ret == null) {
      List temp = new ArrayList();
      for (int i = 0; i < _schemas.size(); i++) {
        ISchema schema = (ISchema) _schemas.get(i);
        ISchemaElement[] elts = schema.getAllElements();
        for (int j = 0; j < elts.length; j++) {
          // Interfaces and abstract classes cannot be instantiated, so they are skipped.
          // iSubstitution itself is included when it is a concrete element.
          if ((!elts[j].getMappedClass().isInterface())
              && ((elts[j].getMappedClass().getModifiers() & Modifier.ABSTRACT) == 0)
              && iSubstitution.isAssignableFrom(elts[j].getMappedClass())) {
            temp.add(elts[j]);
          }
        }
      }
      ret = (ISchemaElement[]) temp.toArray(ELTS_ARRAY_TYPE);
      // Empty results are cached as well, so a type with no implementers is not rescanned.
      _interface2Implementors.put(iSubstitution, ret);
      return ret;
    }
    return ret;
  }

  /**
   * Return the schema an element belongs to. This is simply performed from the package name.
   *
   * @param iClass guaranteed not <code>null</code>
   */
  public ISchema getDeclaringSchema(Class iClass) {
    String classname = iClass.getName();
    // Find the class's package name.
    int lastDotIdx = classname.lastIndexOf('.');
    // Classes in the default package have no dot in their name and belong to no schema.
    if (lastDotIdx < 0)
      return null;
    String pack = classname.substring(0, lastDotIdx);
    if (_schemas != null)
      for (int i = 0; i < _schemas.size(); i++) {
        ISchema schema = (ISchema) _schemas.get(i);
        // This is a prefix match on the package name: root "a.b" claims "a.b.c" and also "a.bc".
        // The first declared schema that matches wins, so declaration order matters when one root
        // is a prefix of another.
        if (pack.startsWith(schema.getRootPackage())) {
          return schema;
        }
      }
    return null;
  }

}

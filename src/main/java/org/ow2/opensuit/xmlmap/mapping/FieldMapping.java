package org.ow2.opensuit.xmlmap.mapping;

import java.lang.reflect.Field;

/**
 * Mapping of a field. This is the mapping between a class field in the domain
 * model and the mapped xml element.
 */
public class FieldMapping {

  /**
   * Type code to indicate an attribute field.
   */
  public final static int ATTRIBUTE = 1 << 0;

  /**
   * Type code to indicate an indirect child element field.
   */
  public final static int CHILD_ELT = 1 << 1;

  /**
   * Type code to indicate a direct child element field.
   */
  public final static int DIRECT_CHILD_ELT = 1 << 2;

  /**
   * Type code to indicate a content field which is corresponding to the body of
   * the mapped element.
   */
  public final static int CONTENT = 1 << 3;

  /**
   * Type code to indicate a field which is corresponding to some kind of back
   * reference to an ancestor.
   */
  public final static int ANCESTOR = 1 << 6;

  private String name;

  private Field field;

  /**
   * Defaults to 0, which is none of the type codes. The codes are distinct bits (1, 2, 4, 8, 64),
   * so they can be OR-ed into masks for ElementMapping.getMappings.
   */
  private int type;

  /**
   * Both bounds default to exactly one required occurrence until the setters change them.
   * Integer.MAX_VALUE as maxOccurs is shown as "unbounded".
   */
  private int minOccurs = 1;

  private int maxOccurs = 1;

  /**
   * Constructor
   * 
   * @param field
   *            a not <code>null</code> field
   */
  public FieldMapping(Field field) {
    super();
    this.field = field;
  }

  /**
   * Useful to display the mapping.
   */
  public String toString() {
    // The type is tested by equality, and attribute and content are checked before the array test.
    // An array-typed attribute is therefore printed as an attribute.
    if (type == ATTRIBUTE)
      return field.getName() + ": " + ((minOccurs == 0) ? "optional" : "required")
          + " attribute '" + name + "' of type " + field.getType().getName();
    if (type == FieldMapping.CONTENT)
      return field.getName() + ": HTML content";
    // byte arrays are mapped as single values, not as collections
    if (field.getType().isArray()
        && (field.getType() != byte[].class)) {
      // Every type other than CHILD_ELT, including ANCESTOR, is printed as "direct children".
      return field.getName() + ": "
          + (type == CHILD_ELT ? "indirect children '" + name + "'" : "direct children")
          + " [" + minOccurs + "," + (maxOccurs == Integer.MAX_VALUE ? "unbounded" : String.valueOf(maxOccurs))
          + "] of type " + field.getType().getComponentType().getName();
    } else {
      return field.getName() + ": " + ((minOccurs == 0) ? "optional" : "required")
          + " " + (type == CHILD_ELT ? "indirect child '" + name + "'" : "direct child")
          + " of type " + field.getType().getName();
    }
  }

  /**
   * Return the mapping type.
   */
  public int getType() {
    return type;
  }

  /**
   * Return the mapped nodet.
   */
  public String getName() {
    return name;
  }

  /**
   * Return the mapped field.
   */
  public Field getField() {
    return field;
  }

  /**
   * Return the field type, or its component type for array fields other than
   * byte arrays.
   */
  public Class getBaseClass() {
    // A byte[] is one value, so its base class stays byte[]. For other arrays only one level is
    // removed: int[] gives int, and String[][] gives String[].
    if (field.getType().isArray()
        && (field.getType() != byte[].class)) {
      return field.getType().getComponentType();
    }
    return field.getType();
  }

  /**
   * Indicate if the mapping is required.
   * 
   * @return <code>true</code> if the minimum number of occurrences is positive
   */
  public boolean isUseRequired() {
    // Only a positive minimum makes the mapping required. Zero or a negative value counts as
    // optional.
    if (minOccurs > 0) {
      return true;
    }
    return false;
  }

  /**
   * Return the minimum number of occurrences for an element.
   */
  public int getMinOccurs() {
    return minOccurs;
  }

  /**
   * Return the maxium number of occurrences for an element.
   */
  public int getMaxOccurs() {
    return maxOccurs;
  }

  /**
   * Set the type.
   */
  public void setType(int type) {
    this.type = type;
  }

  /**
   * Set the element name.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Set the min number of occurrences.
   */
  public void setMinOccurs(int minOccurs) {
    this.minOccurs = minOccurs;
  }

  /**
   * Set the max number of occurrences.
   */
  public void setMaxOccurs(int maxOccurs) {
    this.maxOccurs = maxOccurs;
  }
}

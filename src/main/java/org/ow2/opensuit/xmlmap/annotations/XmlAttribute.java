package org.ow2.opensuit.xmlmap.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 This annotation is used to identify a field that corresponds to an xml
 attribute.
 The following rules are applied by default:
   <ul>
   <li>The field should not be an array (except byte[]). </li>
   <li>The name of the attribute is inherited from
   the field name.</li>
   <li>The attribute is required (not optional).
   </ul>
*/
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XmlAttribute
{
  /** If specified, name used for this attribute */
  String name() default "*";
  /** If true, then this attribute is required */
  boolean required() default true;
}

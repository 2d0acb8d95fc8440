package org.ow2.opensuit.xmlmap.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 This annotation is used to identify an object as a child node<br> If the name of the xml tag
 is not provided, the name of the child tag is inherited from the field name.
*/
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XmlChild
{
  /** Name used to encapsulate the field if provided. */
  String name() default "*";
  /** If true, the field must be present, otherwise it is just optional. */
  boolean required() default true;
  /** If true, the field is mapped as a direct child node. */
  boolean direct() default false;
}

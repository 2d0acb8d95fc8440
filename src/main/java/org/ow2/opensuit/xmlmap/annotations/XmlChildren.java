package org.ow2.opensuit.xmlmap.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 This annotation is used to identify multiple objects as child nodes<br>
Annotation parameters:
 <ul>
 <li>name: if not provided, the field name is used.</li>
 <li>direct: if true, the children are mapped as direct child nodes.</li>
 <li>minOccurs: indicates the minimum number of occurences of this tag.</li>
 <li>maxOccurs: indicates the maximum number of occurences of this tag.</li>
 </ul>
*/
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XmlChildren
{
  /** If specified, name used to encapsulate the sequence of outputted nodes. */
  String name() default "*";
  /** minimum number of occurences */
  int minOccurs() default 1;
  /** maximum number of occurences */
  int maxOccurs() default Integer.MAX_VALUE;
  /** If true, the children are mapped as direct child nodes. */
  boolean direct() default false;
}

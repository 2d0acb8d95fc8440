package org.ow2.opensuit.xmlmap.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 Used on a field to identify a content that must be written as such.

 Example (pseudo-java code):
 <code>
   class MyXmlClass {
     @XmlAttribute
     private String foo;
     @XmlContent
     private MyInnerClass xmlcontent2;
    }
 </code>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XmlContent
{
}

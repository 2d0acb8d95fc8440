package org.ow2.opensuit.xmlmap.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
This annotation is used to identify an element as a xs:substitutionGroup.

The following annotation parameters are supported:
<ul>
<li>importable: indicates if this object can be used as a substitution to another
    object existing in a different schema.</li>
</ul>
*/
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XmlSubstitutionGroup
{
  /**
   * Read by BindWithAnnotations.isImportable; a class without this annotation is never importable,
   * whatever the default.
   */
  boolean importable() default false;
}

package org.ow2.opensuit.xmlmap.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for documentation (@XmlDoc on the classes and fields).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD } )
public @interface XmlDoc {
    // The documentation text; BindWithAnnotations returns it unchanged as the details for a class,
    // field or enum item.
    String value();
}

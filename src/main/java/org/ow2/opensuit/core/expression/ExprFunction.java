package org.ow2.opensuit.core.expression;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method of a functions provider as an expression function.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExprFunction {

    /**
     * Name of the provider's method checking a call at compile time (empty: none).
     */
    String compileMethod() default "";

    /**
     * Name of the provider's method giving the pattern of the function's values (empty: none).
     */
    String valuePatternMethod() default "";
}

package org.ow2.opensuit.cel;

/**
 * What a compiled expression is evaluated against: the values of the beans it names.
 */
public interface IEvaluationContext {

    /**
     * Called each time a bean reference is evaluated; expressions do not cache the value.
     */
    public Object getBeanValue(String name) throws Exception;
}

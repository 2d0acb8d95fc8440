package org.ow2.opensuit.xml.interfaces;

import java.lang.reflect.Type;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides named beans to the expressions of the model: their types at compile time, their values
 * at render time. Unknown names give null.
 */
public interface IBeanProvider {

    public Class<?> getBeanType(String iName) throws UnresolvedBeanError;

    /**
     * Same lookup as getBeanType, but keeps type arguments, e.g. List<String> rather than List.
     */
    public Type getBeanGenericType(String iName) throws UnresolvedBeanError;

    /**
     * Called per request. Null for a name this provider does not know.
     */
    public Object getBeanValue(HttpServletRequest iRequest, String iName) throws Exception;

    /**
     * Thrown for a declared bean whose type could not be resolved.
     */
    public static class UnresolvedBeanError extends Exception {
        private static final long serialVersionUID = 1L;
    }
}

package org.ow2.opensuit.core.expression;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import org.ow2.opensuit.cel.ICompilationContext;
import org.ow2.opensuit.xml.base.Application;
import org.ow2.opensuit.xml.interfaces.IBeanProvider;

/**
 * Compiles the model's expressions: beans come from the nearest bean provider, functions from
 * {@link OpenSuitBaseFunctionsProvider}.
 */
public class OpenSuitCompilationContext implements ICompilationContext {

    /**
     * Built once, when the class loads, from the base provider with no name prefix, and shared by
     * every context.
     */
    private static final HashMap<String, List<IFunctionContext>> FUNCTIONS = ExpressionUtils.getFunctions(null,
            new OpenSuitBaseFunctionsProvider());

    private Application application;

    private IBeanProvider provider;

    public OpenSuitCompilationContext(Application application, IBeanProvider provider) {
        this.application = application;
        this.provider = provider;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * Null for an unknown bean, and for a declared bean whose class could not be resolved.
     */
    public Type getBeanType(String name) {
        // Without a bean provider, every bean name is unknown.
        if (provider == null) {
            return null;
        }
        try {
            return provider.getBeanGenericType(name);
        } catch (IBeanProvider.UnresolvedBeanError e) {
            return null;
        }
    }

    /**
     * Null for a name that has no registered function.
     */
    public List<IFunctionContext> getFunctions(String name) {
        return FUNCTIONS.get(name);
    }
}

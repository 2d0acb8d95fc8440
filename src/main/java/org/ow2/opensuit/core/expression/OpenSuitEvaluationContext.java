/*
 * Looks up bean values while an expression is evaluated for one request, asking the given bean
 * provider with the request fixed at construction.
 */
package org.ow2.opensuit.core.expression;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.cel.IEvaluationContext;
import org.ow2.opensuit.xml.base.Application;
import org.ow2.opensuit.xml.interfaces.IBeanProvider;

/**
 * Evaluates the model's expressions for a request: bean values come from the nearest bean
 * provider.
 */
public class OpenSuitEvaluationContext implements IEvaluationContext {

    private IBeanProvider provider;

    private HttpServletRequest request;

    public OpenSuitEvaluationContext(Application application, IBeanProvider provider, HttpServletRequest request) {
        this.provider = provider;
        this.request = request;
    }

    public Object getBeanValue(String name) throws Exception {
        // With no provider every bean evaluates to null; exceptions thrown by the provider reach
        // the caller unchanged.
        return provider == null ? null : provider.getBeanValue(request, name);
    }
}

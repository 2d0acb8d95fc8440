/*
 * Base for bean providers nested in the model: subclasses resolve their own names and fall back to
 * the three getParent methods, which forward to the nearest enclosing IBeanProvider injected
 * through XmlAncestor, or return null at the top.
 */
package org.ow2.opensuit.xml.interfaces;

import java.lang.reflect.Type;

import javax.servlet.http.HttpServletRequest;

import org.ow2.opensuit.xmlmap.annotations.XmlAncestor;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;

/**
 * A bean provider that hands the names it does not know to the enclosing provider.
 */
public abstract class BaseBeanProvider implements IBeanProvider, IInitializable {

    /**
     * Null when no ancestor provides beans; every parent lookup then answers null, the same as for
     * an unknown name.
     */
    @XmlAncestor
    private IBeanProvider parentProvider;

    public void initialize(IInitializationSupport initSupport, Object additionalSupport) {
    }

    protected Class<?> getParentBeanType(String iName) throws UnresolvedBeanError {
        return parentProvider == null ? null : parentProvider.getBeanType(iName);
    }

    protected Type getParentBeanGenericType(String iName) throws UnresolvedBeanError {
        return parentProvider == null ? null : parentProvider.getBeanGenericType(iName);
    }

    protected Object getParentBeanValue(HttpServletRequest iRequest, String iName) throws Exception {
        return parentProvider == null ? null : parentProvider.getBeanValue(iRequest, iName);
    }
}

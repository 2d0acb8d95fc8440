package org.ow2.opensuit.xml.interfaces;

import org.ow2.opensuit.xmlmap.interfaces.IInstantiationContext;

/**
 * The context a model is instantiated in: ancestors from outside the model and resource checks.
 */
public interface IOpenSuitInstContext extends IInstantiationContext, IValidationSupport {
}

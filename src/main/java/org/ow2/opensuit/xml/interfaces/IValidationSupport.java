package org.ow2.opensuit.xml.interfaces;

/**
 * Lets the model check, while it is initialized, that the resources it names exist.
 */
public interface IValidationSupport {

    /**
     * True when the web application holds the resource (a context-relative path).
     */
    public boolean checkResource(String iResourcePath);
}

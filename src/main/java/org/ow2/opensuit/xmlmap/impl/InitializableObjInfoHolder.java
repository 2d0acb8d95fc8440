package org.ow2.opensuit.xmlmap.impl;

import java.net.URL;
import java.util.IdentityHashMap;

import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;
import org.ow2.opensuit.xmlmap.interfaces.IInstantiationContext;

/**
 * An info holder that initializes the {@link IInitializable} objects it holds, each once, and
 * gathers their validation messages.
 */
public abstract class InitializableObjInfoHolder extends ObjInfoHolder implements IInitializationSupport {

	private IInstantiationContext context;
	/**
	 * Keyed by identity, so two distinct objects that are equal() are still each initialized once.
	 */
	private IdentityHashMap initialized = new IdentityHashMap();
	/** Info of the object being initialized: the parent of documents it instantiates. */
	private ObjInfo current;

	/**
	 * Initializes every registered object in registration order, so parents come before their
	 * children, with the given context as additional support.
	 */
	public void initializeAll(IInstantiationContext iContext) {
		context = iContext;
		initialized.clear();
		// Objects registered while initializing (instantiated documents) are reached too.
		for (int i = 0; i < getInfos().size(); i++) {
			initialize(((ObjInfo) getInfos().get(i)).getObject());
		}
	}

	public boolean initialize(Object iDomainObject) {
		if (iDomainObject == null)
			return false;
		// Marked before initialize() runs, so an object reached again while it is being
		// initialized is not initialized a second time.
		if (iDomainObject instanceof IInitializable && !initialized.containsKey(iDomainObject)) {
			initialized.put(iDomainObject, iDomainObject);
			// Saved and restored in finally, so nested calls attribute messages and instantiated
			// documents to the right object, even after an exception.
			ObjInfo previous = current;
			current = getInfo(iDomainObject);
			try {
				((IInitializable) iDomainObject).initialize(this, context);
			} catch (Exception e) {
				// The exception becomes an ERROR message on the object, so the result below is
				// false instead of the exception propagating.
				addValidationMessage(iDomainObject, null, ERROR, "Error while initializing: " + e, e);
			} finally {
				current = previous;
			}
		}
		// Also reports errors recorded earlier, including on an object that was already
		// initialized. An object without info counts as valid.
		ObjInfo info = getInfo(iDomainObject);
		return info == null || !info.hasMessages(ERROR);
	}

	public void addValidationMessage(Object iLocation, String iMappingName, int iSeverity, String iMessage) {
		addValidationMessage(iLocation, iMappingName, iSeverity, iMessage, null);
	}

	public void addValidationMessage(Object iLocation, String iMappingName, int iSeverity, String iMessage,
			Throwable iCause) {
		ObjInfo info = getInfo(iLocation);
		if (info == null) {
			// A location without info gets a new one under the object being initialized, with that
			// object's file and line.
			info = new ObjInfo(current, iLocation);
			if (current != null)
				info.setLocation(current.getLocation(), current.getLine());
			addInfo(info);
		}
		info.addMessage(iMappingName, iSeverity, iMessage, iCause);
	}

	public Object instantiate(URL iURL) throws Exception {
		return instantiateChild(iURL, current);
	}

	/**
	 * Builds the root object of another document under the given parent info.
	 */
	protected abstract Object instantiateChild(URL iXmlFile, ObjInfo iParentInfo) throws Exception;
}

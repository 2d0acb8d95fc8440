package org.ow2.opensuit.xmlmap.interfaces;

/**
 * This interface provides access to the instantiation context for a
 * instantiating class. Such an instantiation context represents the currently
 * parsed document.
 */
public interface IInstantiationContext {

	/**
	 * Return an ancestor instance of the specified type or <code>null</code>.
	 * 
	 * @param iClass
	 *            the type of the ancestor to be returned
	 * @return an instance of the specified type or <code>null</code>.
	 */
	public Object getAncestor(Class iClass);

}

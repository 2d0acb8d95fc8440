package org.ow2.opensuit.xmlmap.interfaces;

/**
 * To be implemented by all opject mappable to xml which need a post-parsing
 * initialization, with access to the parsing context. This interface provides a
 * convenient way of post-processing of the object when it is inited from xml.
 */
public interface IInitializable {

	/**
	 * Method called at the end of the parsing process to let the added chance
	 * to the bean to perform additional processing on some of its internal
	 * which might rely on other fields to be initialized. The additional support is the
	 * instantiation context given to the instantiator.
	 */
	public void initialize(IInitializationSupport iSupport,
			Object iAdditionalSupport);

}

package org.ow2.opensuit.xmlmap.mapping;

/**
 * Error found while mapping a class: an annotation that cannot apply to its field, or a missing
 * default constructor.
 */
public class MappingError extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is the only content, and no cause is attached.
	 */
	public MappingError(String iMessage) {
		super(iMessage);
	}
}

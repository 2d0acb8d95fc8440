/*
 * Supplies a three-node tree, built anew on each read, for rendered pages, and a property whose
 * read always throws to produce the error page.
 */
package org.ow2.opensuit.core.testbeans;

import java.util.Arrays;
import java.util.List;

/** The items of the test tree. */
public class Catalog {
	public List<Node> getItems() {
		return Arrays.asList(new Node("Fruits", 1234.5, new Node("Apple", 0.25), new Node("Pear", 2)));
	}

	public List<Node> getBroken() {
		throw new IllegalStateException("catalog is broken");
	}
}

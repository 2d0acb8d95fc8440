/*
 * Holds a name, a weight and child nodes given at construction; getChildren returns the node's own
 * list.
 */
package org.ow2.opensuit.core.testbeans;

import java.util.ArrayList;
import java.util.List;

/** A tree node of the catalog. */
public class Node {
	private String name;
	private double weight;
	private List<Node> children = new ArrayList<Node>();

	public Node(String name, double weight, Node... children) {
		this.name = name;
		this.weight = weight;
		// The varargs are copied into the node's list, so no children give an empty list.
		for (Node child : children)
			this.children.add(child);
	}

	public String getName() {
		return name;
	}

	public double getWeight() {
		return weight;
	}

	public List<Node> getChildren() {
		return children;
	}
}

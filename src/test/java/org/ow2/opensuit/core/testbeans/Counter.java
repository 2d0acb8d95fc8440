package org.ow2.opensuit.core.testbeans;

/** Counts the reads of its value. */
public class Counter {
	private int hits;

	public int getHits() {
		// Pre-increment, so the first read returns 1.
		return ++hits;
	}
}

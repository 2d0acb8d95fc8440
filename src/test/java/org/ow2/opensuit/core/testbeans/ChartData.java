package org.ow2.opensuit.core.testbeans;

import java.util.LinkedHashMap;
import java.util.Map;

/** The data of the test charts: the test sets the chart time and reads the counts. */
public class ChartData {
	/**
	 * Static so the test and the bean instances made by the servlet share the same values; moving
	 * time forward makes cached charts stale.
	 */
	public static long time = System.currentTimeMillis();
	public static int builds, preRenders;

	public long getTime() {
		return time;
	}

	/** Counts its calls, which build charts. */
	public Map<String, Integer> getShares() {
		// Each call adds one, so a test can see whether a render rebuilt the chart.
		builds++;
		Map<String, Integer> shares = new LinkedHashMap<String, Integer>();
		shares.put("Apple", 3);
		shares.put("Pear", 1);
		return shares;
	}

	public void preRender() {
		preRenders++;
	}
}

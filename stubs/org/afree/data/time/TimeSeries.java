// Stand-in for AFreeChart's TimeSeries (charting library not served by any registry): values by time in ms, in time order.
package org.afree.data.time;

import java.util.TreeMap;

public class TimeSeries {
	private final TreeMap<Long, Number> items = new TreeMap<Long, Number>();

	public TimeSeries(Comparable name) {
	}

	public TimeSeries(Comparable name, Class timePeriodClass) {
	}

	/** Throws when the series already holds that period. */
	public void add(Millisecond period, double value) {
		if (items.containsKey(period.getFirstMillisecond())) {
			throw new IllegalArgumentException("period exists");
		}
		items.put(period.getFirstMillisecond(), value);
	}

	public void addOrUpdate(Millisecond period, double value) {
		items.put(period.getFirstMillisecond(), value);
	}

	public TreeMap<Long, Number> getItems() {
		return items;
	}
}

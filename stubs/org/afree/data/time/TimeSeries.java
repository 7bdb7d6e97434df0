// Stand-in for AFreeChart's TimeSeries (charting library not served by any registry): its name and values by time in ms, in time order.
package org.afree.data.time;

import java.util.TreeMap;

public class TimeSeries {
	private final TreeMap<Long, Number> items = new TreeMap<Long, Number>();
	private final Comparable key;

	public TimeSeries(Comparable name) {
		key = name;
	}

	public TimeSeries(Comparable name, Class timePeriodClass) {
		key = name;
	}

	public Comparable getKey() {
		return key;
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

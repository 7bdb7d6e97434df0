// Stand-in for AFreeChart's TimeSeriesCollection (charting library not served by any registry): a list of time series.
package org.afree.data.time;

import java.util.ArrayList;

import org.afree.data.xy.XYDataset;

public class TimeSeriesCollection implements XYDataset {
	private final ArrayList<TimeSeries> series = new ArrayList<TimeSeries>();

	public void addSeries(TimeSeries s) {
		series.add(s);
	}

	public int getSeriesCount() {
		return series.size();
	}

	public TimeSeries getSeries(int index) {
		return series.get(index);
	}
}

// Stand-in for AFreeChart's XYDataset (charting library not served by any registry): series of (x, y) items.
package org.afree.data.xy;

import org.afree.data.time.TimeSeries;

public interface XYDataset {
	int getSeriesCount();

	TimeSeries getSeries(int series);
}

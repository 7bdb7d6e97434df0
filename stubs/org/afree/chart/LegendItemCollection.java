// Stand-in for AFreeChart's LegendItemCollection (charting library not served by any registry): only the item count.
package org.afree.chart;

public class LegendItemCollection {
	private final int count;

	public LegendItemCollection(int count) {
		this.count = count;
	}

	public int getItemCount() {
		return count;
	}
}

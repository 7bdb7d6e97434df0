// Stand-in for AFreeChart's ChartTouchEvent (charting library not served by any registry): names the touched chart.
package org.afree.chart;

public class ChartTouchEvent {
	private final AFreeChart chart;

	public ChartTouchEvent(AFreeChart chart) {
		this.chart = chart;
	}

	public AFreeChart getChart() {
		return chart;
	}
}

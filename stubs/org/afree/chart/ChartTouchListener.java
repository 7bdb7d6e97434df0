// Stand-in for AFreeChart's ChartTouchListener (charting library not served by any registry): told of a touch on a chart view.
package org.afree.chart;

public interface ChartTouchListener {
	void chartTouched(ChartTouchEvent event);
}

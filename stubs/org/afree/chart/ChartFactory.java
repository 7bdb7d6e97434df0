// Stand-in for AFreeChart's ChartFactory (charting library not served by any registry): a time series chart is a plot with a date axis, one number axis and one line renderer.
package org.afree.chart;

import org.afree.chart.axis.NumberAxis;
import org.afree.chart.plot.XYPlot;
import org.afree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.afree.data.xy.XYDataset;

public class ChartFactory {
	public static AFreeChart createTimeSeriesChart(String title, String timeAxisLabel, String valueAxisLabel,
			XYDataset dataset, boolean legend, boolean tooltips, boolean urls) {
		XYPlot plot = new XYPlot();
		plot.setDataset(0, dataset);
		plot.setRangeAxis(0, new NumberAxis(valueAxisLabel));
		plot.setRenderer(0, new XYLineAndShapeRenderer());
		return new AFreeChart(plot, legend);
	}
}

// Stand-in for AFreeChart's NumberAxis (charting library not served by any registry): a plain value axis.
package org.afree.chart.axis;

public class NumberAxis extends ValueAxis {
	public NumberAxis(String label) {
	}
}

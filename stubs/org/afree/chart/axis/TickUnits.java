// Stand-in for AFreeChart's TickUnits (charting library not served by any registry): ticks are not drawn.
package org.afree.chart.axis;

public class TickUnits {
	public void add(TickUnit unit) {
	}
}

// Stand-in for AFreeChart's DateTickUnit (charting library not served by any registry): ticks are not drawn.
package org.afree.chart.axis;

public class DateTickUnit extends TickUnit {
	public DateTickUnit(DateTickUnitType unitType, int multiple) {
	}
}

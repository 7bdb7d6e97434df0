// Stand-in for AFreeChart's NumberTickUnit (charting library not served by any registry): ticks are not drawn.
package org.afree.chart.axis;

import java.text.NumberFormat;

public class NumberTickUnit extends TickUnit {
	public NumberTickUnit(double size, NumberFormat format) {
	}
}

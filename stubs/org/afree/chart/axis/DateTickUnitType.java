// Stand-in for AFreeChart's DateTickUnitType (charting library not served by any registry): the unit used.
package org.afree.chart.axis;

public enum DateTickUnitType {
	HOUR
}

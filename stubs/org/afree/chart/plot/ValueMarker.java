// Stand-in for AFreeChart's ValueMarker (charting library not served by any registry): a marker at one value.
package org.afree.chart.plot;

public class ValueMarker extends Marker {
	public ValueMarker(double value) {
	}
}

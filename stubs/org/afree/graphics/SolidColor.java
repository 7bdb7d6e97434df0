// Stand-in for AFreeChart's SolidColor (charting library not served by any registry): one ARGB colour.
package org.afree.graphics;

public class SolidColor extends PaintType {
	final int color;

	public SolidColor(int color) {
		this.color = color;
	}
}

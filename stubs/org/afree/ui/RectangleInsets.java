// Stand-in for AFreeChart's RectangleInsets (charting library not served by any registry): insets are accepted but not used.
package org.afree.ui;

public class RectangleInsets {
	public RectangleInsets(double top, double left, double bottom, double right) {
	}
}

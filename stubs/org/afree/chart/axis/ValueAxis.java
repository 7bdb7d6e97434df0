// Stand-in for AFreeChart's ValueAxis (charting library not served by any registry): keeps the range it is given (none: the chart ranges from the data); fonts kept, ticks and labels not drawn.
package org.afree.chart.axis;

import org.afree.graphics.geom.Font;
import org.afree.ui.RectangleInsets;

public abstract class ValueAxis {
	private double[] range;
	private Font tickLabelFont = new Font(null, 0, 10);
	private Font labelFont = new Font(null, 0, 12);

	public double[] getRange() {
		return range;
	}

	public void setRange(double lower, double upper) {
		range = new double[] { lower, upper };
	}

	void setBound(int i, double value) {
		if (range == null) {
			range = new double[] { Double.NaN, Double.NaN };
		}
		range[i] = value;
	}

	public void setLimitRange(double lower, double upper) {
	}

	public void setLimitAble(boolean limitAble) {
	}

	public void setLabel(String label) {
	}

	public void setVisible(boolean visible) {
	}

	public Font getTickLabelFont() {
		return tickLabelFont;
	}

	public void setTickLabelFont(Font font) {
		tickLabelFont = font;
	}

	public void setTickLabelInsets(RectangleInsets insets) {
	}

	public Font getLabelFont() {
		return labelFont;
	}

	public void setLabelFont(Font font) {
		labelFont = font;
	}

	public void setLabelInsets(RectangleInsets insets) {
	}

	public void setStandardTickUnits(TickUnits units) {
	}
}

// Stand-in for AFreeChart's Marker (charting library not served by any registry): keeps its label font and line paint; markers are not drawn.
package org.afree.chart.plot;

import org.afree.graphics.PaintType;
import org.afree.graphics.geom.Font;
import org.afree.ui.RectangleInsets;

public abstract class Marker {
	private Font labelFont = new Font(null, 0, 9);
	private PaintType paint;

	public void setLabel(String label) {
	}

	public void setLabelPaintType(PaintType paint) {
	}

	public void setPaintType(PaintType paint) {
		this.paint = paint;
	}

	public PaintType getPaintType() {
		return paint;
	}

	public void setStroke(float width) {
	}

	public void setLabelOffset(RectangleInsets offset) {
	}

	public Font getLabelFont() {
		return labelFont;
	}

	public void setLabelFont(Font font) {
		labelFont = font;
	}
}

// Stand-in for AFreeChart's LegendTitle (charting library not served by any registry): keeps its item font; not drawn.
package org.afree.chart.title;

import org.afree.graphics.geom.Font;

public class LegendTitle {
	private Font itemFont = new Font(null, 0, 10);

	public Font getItemFont() {
		return itemFont;
	}

	public void setItemFont(Font font) {
		itemFont = font;
	}
}

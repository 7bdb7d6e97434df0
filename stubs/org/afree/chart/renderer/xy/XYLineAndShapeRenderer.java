// Stand-in for AFreeChart's XYLineAndShapeRenderer (charting library not served by any registry): draws lines only; shape and path flags are accepted.
package org.afree.chart.renderer.xy;

public class XYLineAndShapeRenderer extends XYItemRenderer {
	public void setBaseShapesVisible(boolean flag) {
	}

	public void setBaseShapesFilled(boolean flag) {
	}

	public void setDrawSeriesLineAsPath(boolean flag) {
	}
}

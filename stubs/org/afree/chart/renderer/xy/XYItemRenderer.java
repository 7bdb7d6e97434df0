// Stand-in for AFreeChart's XYItemRenderer (charting library not served by any registry): keeps per-series visibility and stroke width; gives each series its own colour.
package org.afree.chart.renderer.xy;

import android.graphics.Color;

import java.util.HashMap;

import org.afree.chart.LegendItemCollection;
import org.afree.chart.plot.XYPlot;
import org.afree.data.xy.XYDataset;
import org.afree.graphics.PaintType;
import org.afree.graphics.SolidColor;

public abstract class XYItemRenderer {
	private final HashMap<Integer, Boolean> visible = new HashMap<Integer, Boolean>();
	private final HashMap<Integer, Float> strokes = new HashMap<Integer, Float>();
	private XYPlot plot;
	private int index;

	public void setPlot(XYPlot plot, int index) {
		this.plot = plot;
		this.index = index;
	}

	public LegendItemCollection getLegendItems() {
		XYDataset d = plot == null ? null : plot.getDataset(index);
		return new LegendItemCollection(d == null ? 0 : d.getSeriesCount());
	}

	public void setSeriesVisible(int series, boolean flag) {
		visible.put(series, flag);
	}

	public boolean isSeriesVisible(int series) {
		return !Boolean.FALSE.equals(visible.get(series));
	}

	public void setSeriesStroke(int series, float width) {
		strokes.put(series, width);
	}

	public float getSeriesStroke(int series) {
		Float w = strokes.get(series);
		return w == null ? 1f : w;
	}

	public void setSeriesOutlineStroke(int series, float width) {
	}

	/** Hues step by the golden angle from blue, so every series of every renderer differs. */
	public PaintType getSeriesPaintType(int series) {
		return new SolidColor(Color.HSVToColor(new float[] { (210 + (index + series) * 137.5f) % 360, 0.8f, 0.7f }));
	}
}

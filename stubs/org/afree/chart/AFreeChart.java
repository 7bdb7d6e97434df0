// Stand-in for AFreeChart's AFreeChart (charting library not served by any registry): holds the plot and draws each visible series as a plain line, scaled to its range axis (or its data) and to the date axis (or the data); no ticks, labels, legend or other furniture.
package org.afree.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.Collections;
import java.util.Map;

import org.afree.chart.axis.ValueAxis;
import org.afree.chart.plot.XYPlot;
import org.afree.chart.renderer.xy.XYItemRenderer;
import org.afree.chart.title.LegendTitle;
import org.afree.data.xy.XYDataset;
import org.afree.graphics.PaintType;
import org.afree.graphics.PaintUtility;
import org.afree.ui.RectangleInsets;

public class AFreeChart {
	private final XYPlot plot;
	private final LegendTitle legend;

	public AFreeChart(XYPlot plot, boolean legend) {
		this.plot = plot;
		this.legend = legend ? new LegendTitle() : null;
	}

	public XYPlot getPlot() {
		return plot;
	}

	public LegendTitle getLegend() {
		return legend;
	}

	public void setBackgroundPaintType(PaintType paint) {
	}

	public void setPadding(RectangleInsets padding) {
	}

	public void draw(Canvas canvas, RectF area) {
		double[] x = getDomainRange();
		canvas.save();
		canvas.clipRect(area);
		for (Map.Entry<Integer, XYDataset> e : plot.datasets.entrySet()) {
			XYDataset d = e.getValue();
			XYItemRenderer r = plot.getRendererForDataset(e.getKey());
			if (d == null || r == null) {
				continue;
			}
			ValueAxis axis = plot.getRangeAxisForDataset(e.getKey());
			double[] y = bounds(axis == null ? null : axis.getRange(), Collections.singleton(d), false);
			for (int s = 0; s < d.getSeriesCount(); s++) {
				if (!r.isSeriesVisible(s)) {
					continue;
				}
				Path path = new Path();
				for (Map.Entry<Long, Number> item : d.getSeries(s).getItems().entrySet()) {
					float px = area.left + (float) ((item.getKey() - x[0]) / (x[1] - x[0])) * area.width();
					float py = area.bottom - (float) ((item.getValue().doubleValue() - y[0]) / (y[1] - y[0])) * area.height();
					if (path.isEmpty()) {
						path.moveTo(px, py);
					} else {
						path.lineTo(px, py);
					}
				}
				Paint paint = PaintUtility.createPaint(r.getSeriesPaintType(s));
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(r.getSeriesStroke(s));
				paint.setAntiAlias(true);
				canvas.drawPath(path, paint);
			}
		}
		canvas.restore();
	}

	/** Domain bounds in ms as drawn: the date axis range, or the data's. */
	public double[] getDomainRange() {
		return bounds(plot.getDomainAxis().getRange(), plot.datasets.values(), true);
	}

	/** Each bound the axis leaves unset is the min or max of the x (domain) or y values of the data. */
	private static double[] bounds(double[] set, Iterable<XYDataset> data, boolean domain) {
		double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
		for (XYDataset d : data) {
			for (int s = 0; d != null && s < d.getSeriesCount(); s++) {
				for (Map.Entry<Long, Number> item : d.getSeries(s).getItems().entrySet()) {
					double v = domain ? item.getKey() : item.getValue().doubleValue();
					lo = Math.min(lo, v);
					hi = Math.max(hi, v);
				}
			}
		}
		if (set != null && !Double.isNaN(set[0])) {
			lo = set[0];
		}
		if (set != null && !Double.isNaN(set[1])) {
			hi = set[1];
		}
		if (Double.isInfinite(lo)) {
			lo = Double.isInfinite(hi) ? 0 : hi - 1;
		}
		return new double[] { lo, lo < hi ? hi : lo + 1 };
	}
}

// Stand-in for AFreeChart's XYPlot (charting library not served by any registry): keeps datasets, renderers, range axes, the dataset-to-axis map, the crosshair values and the domain markers; background, gridlines and markers are not drawn.
package org.afree.chart.plot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

import org.afree.chart.axis.DateAxis;
import org.afree.chart.axis.ValueAxis;
import org.afree.chart.renderer.xy.XYItemRenderer;
import org.afree.data.xy.XYDataset;
import org.afree.graphics.PaintType;
import org.afree.ui.Layer;
import org.afree.ui.RectangleInsets;

/**
 * Keeps datasets, renderers and range axes in index-keyed maps, plus one date domain axis, two
 * crosshair values and domain markers; setRenderer hands the renderer its plot and index, which
 * its legend and colour lookups read.
 */
public class XYPlot {
	public final TreeMap<Integer, XYDataset> datasets = new TreeMap<Integer, XYDataset>();
	private final TreeMap<Integer, XYItemRenderer> renderers = new TreeMap<Integer, XYItemRenderer>();
	private final TreeMap<Integer, ValueAxis> rangeAxes = new TreeMap<Integer, ValueAxis>();
	private final TreeMap<Integer, Integer> axisMap = new TreeMap<Integer, Integer>();
	private final ArrayList<Marker> domainMarkers = new ArrayList<Marker>();
	private final DateAxis domainAxis = new DateAxis();
	private double domainCrosshair;
	private double rangeCrosshair;

	public void setDataset(int index, XYDataset dataset) {
		datasets.put(index, dataset);
	}

	public XYDataset getDataset(int index) {
		return datasets.get(index);
	}

	public void setRenderer(int index, XYItemRenderer renderer) {
		renderers.put(index, renderer);
		renderer.setPlot(this, index);
	}

	public XYItemRenderer getRenderer(int index) {
		return renderers.get(index);
	}

	public int getRendererCount() {
		return renderers.size();
	}

	/** Renderer of a dataset, or renderer 0 when it has none. */
	public XYItemRenderer getRendererForDataset(int index) {
		XYItemRenderer r = renderers.get(index);
		return r != null ? r : renderers.get(0);
	}

	public DateAxis getDomainAxis() {
		return domainAxis;
	}

	public void setRangeAxis(int index, ValueAxis axis) {
		rangeAxes.put(index, axis);
	}

	public ValueAxis getRangeAxis(int index) {
		return rangeAxes.get(index);
	}

	public int getRangeAxisCount() {
		return rangeAxes.size();
	}

	public void mapDatasetToRangeAxis(int index, int axisIndex) {
		axisMap.put(index, axisIndex);
	}

	/** Range axis a dataset maps to (axis 0 when not mapped). */
	public ValueAxis getRangeAxisForDataset(int index) {
		Integer a = axisMap.get(index);
		return rangeAxes.get(a != null ? a : 0);
	}

	public double getDomainCrosshairValue() {
		return domainCrosshair;
	}

	public void setDomainCrosshairValue(double value) {
		domainCrosshair = value;
	}

	public double getRangeCrosshairValue() {
		return rangeCrosshair;
	}

	public void setRangeCrosshairValue(double value) {
		rangeCrosshair = value;
	}

	/**
	 * This and the five setters below ignore their argument here, whereas AFreeChart's plot stores
	 * it.
	 */
	public void setBackgroundPaintType(PaintType paint) {
	}

	public void setDomainGridlinePaintType(PaintType paint) {
	}

	public void setRangeGridlinePaintType(PaintType paint) {
	}

	public void setAxisOffset(RectangleInsets offset) {
	}

	public void setDomainCrosshairVisible(boolean flag) {
	}

	public void setRangeCrosshairVisible(boolean flag) {
	}

	/** Adds to the foreground layer. */
	public void addDomainMarker(Marker marker) {
		domainMarkers.add(marker);
	}

	public Collection<Marker> getDomainMarkers(Layer layer) {
		return layer == Layer.FOREGROUND ? domainMarkers : new ArrayList<Marker>();
	}
}

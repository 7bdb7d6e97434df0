/*
 * Builds a time-series chart of monitor samples, one line per display name. The constructor reads
 * the line width preference and calls createDataset, which fills the series and records the first
 * and last sample times; createChart then styles the plot, renderers, axes and day markers.
 * createDataset must run before createChart, because setXAxis places the visible window around
 * latestData. setVisibleAxis and getSeiesColor read the chart field, so they work only after
 * construction.
 */
package net.calretor.share.battery.view.graph;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import net.calretor.framework.app.data.entity.Entity;
import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.share.battery.R;
import net.calretor.share.battery.dao.AttributeDao;
import net.calretor.share.battery.dao.MonitorDao;

import org.afree.chart.AFreeChart;
import org.afree.chart.ChartFactory;
import org.afree.chart.axis.DateAxis;
import org.afree.chart.axis.DateTickUnit;
import org.afree.chart.axis.DateTickUnitType;
import org.afree.chart.axis.NumberAxis;
import org.afree.chart.axis.NumberTickUnit;
import org.afree.chart.axis.TickUnit;
import org.afree.chart.axis.TickUnits;
import org.afree.chart.axis.ValueAxis;
import org.afree.chart.plot.Marker;
import org.afree.chart.plot.ValueMarker;
import org.afree.chart.plot.XYPlot;
import org.afree.chart.renderer.xy.XYItemRenderer;
import org.afree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.afree.chart.title.LegendTitle;
import org.afree.data.time.Millisecond;
import org.afree.data.time.TimeSeries;
import org.afree.data.time.TimeSeriesCollection;
import org.afree.data.xy.XYDataset;
import org.afree.graphics.PaintUtility;
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;
import org.afree.ui.RectangleInsets;

/**
 * CPUグラフ画面
 * 
 */
public class GraphViewMonitor extends GraphView {
	public static final int GEAPH_TYPE_BAR = 0;
	public static final int GEAPH_TYPE_LINE = 1;
	AttributeDao _graphAttribute = null;
	/**
	 * Time of the first row iterated in createDataset; setXAxis falls back to the current time
	 * when it is null.
	 */
	public Date latestData = null;
	/**
	 * Overwritten for every row, so it ends as the time of the last row iterated.
	 */
	public Date firstData = null;
	public Context _context = null;
	public final int GRAPH_AREA_WEEK = 0;
	public final int GRAPH_AREA_MONTH = 1;
	public final int GRAPH_AREA_3MONTH = 2;
	String[] _monitorGroupName = null;
	/**
	 * Starting width only; the constructor replaces it with the preference value, which
	 * setXYRenderer uses for line charts.
	 */
	float _axis_width = 2;
	HashMap<String, TimeSeriesCollection> timeSeriresCollectionList = null;

	/**
	 * コンストラクター.
	 * 
	 * @param context
	 * @param result
	 * @param cpuItems
	 * @param chartType
	 */
	public GraphViewMonitor(Context context, EntityCollection result,
			ArrayList<MonitorDao> cpuItems, int chartType) {
		super(context);
		_context = context;

		SharedPreferences prefPrameters = PreferenceManager
				.getDefaultSharedPreferences(_context);
		// The stored preference is a string and must parse as a float, otherwise Float.valueOf
		// throws NumberFormatException and construction fails; "3" is used when the key is absent.
		_axis_width = Float
				.valueOf(prefPrameters.getString(
						_context.getString(R.string.ids_graph_line_width_cpu),
						"3"));

		// The dataset is built first so that latestData is set before setXAxis reads it inside
		// createChart.
		setChart(createChart(createDataset(result, cpuItems,
				chartType), chartType));
	}

	/**
	 * Kept after construction so that setVisibleAxis and getSeiesColor can reach the plot and its
	 * first renderer; null until createChart runs.
	 */
	AFreeChart chart = null;

	/**
	 * チャートを作成
	 * 
	 * @param dataset
	 * @return
	 */
	private AFreeChart createChart(XYDataset dataset, int chartType) {

		// The legend flag is false, so the chart may have no legend, which is why initLegend
		// checks for null.
		chart = ChartFactory.createTimeSeriesChart("", "",
				_context.getString(R.string.graph_y_title_monitor),
				dataset, false, false, false);
		// Alpha 0 makes the area outside the plot transparent, so the view behind shows through.
		chart.setBackgroundPaintType(new SolidColor(Color.argb(0, 1, 1, 1)));
		chart.setPadding(new RectangleInsets(10d, 0d, 5d, 5d));
		XYPlot plot = (XYPlot) chart.getPlot();
		plot.setBackgroundPaintType(new SolidColor(Color.WHITE));
		plot.setDomainGridlinePaintType(new SolidColor(Color.GRAY));
		plot.setRangeGridlinePaintType(new SolidColor(Color.GRAY));
		plot.setAxisOffset(new RectangleInsets(0D, 0D, 0D, 0D));
		plot.setDomainCrosshairVisible(true);
		plot.setRangeCrosshairVisible(true);
		initLegend(chart);
		for (int rCnt = 0; rCnt < plot.getRendererCount(); rCnt++) {
			XYItemRenderer r = plot.getRenderer(rCnt);
			if (r instanceof XYLineAndShapeRenderer) {
				XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) r;
				renderer.setBaseShapesVisible(false);
				renderer.setBaseShapesFilled(false);
				// Any chartType other than the two constants leaves the renderer's path setting at
				// its default.
				if (chartType == GEAPH_TYPE_BAR) {
					renderer.setDrawSeriesLineAsPath(false);
				} else if (chartType == GEAPH_TYPE_LINE) {
					renderer.setDrawSeriesLineAsPath(true);
				}
			}

			// Called for every renderer, including ones that are not XYLineAndShapeRenderer, since
			// stroke widths are set through the general interface.
			setXYRenderer(r, chartType);
		}

		setXAxis((DateAxis) plot.getDomainAxis());
		setMarker(plot);
		setYAxis(plot.getRangeAxis(0));

		return chart;
	}

	/**
	 * Markerを設定
	 * 
	 * @param plot
	 */
	private void setMarker(XYPlot plot) {
		// Sets the hour and minute to zero and adds two days; the loop steps back one day before
		// each marker. With today as D, the seven markers fall on D+1, D, D-1 … D-5.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.add(Calendar.DATE, 2);
		int dayCnt = 7;
		for (int current = 0; current < dayCnt; current++) {
			cal.add(Calendar.DATE, -1);
			setMarkerItem(plot, cal.getTime());

		}
	}

	/**
	 * Markerを設定
	 * 
	 * @param plot
	 */
	private void setMarkerItem(XYPlot plot, Date time) {
		Marker marker = new ValueMarker(time.getTime());
		marker.setLabelPaintType(new SolidColor(Color.argb(255, 196, 0, 0)));
		marker.setPaintType(new SolidColor(Color.argb(255, 196, 0, 0)));
		marker.setStroke(1.5f);
		// Gives a month/day label with the weekday name in the default locale, e.g. 03/14(Tue).
		SimpleDateFormat format = new SimpleDateFormat("MM/dd(E)");
		marker.setLabel(format.format(time));
		marker.setLabelOffset(new RectangleInsets(10d, 0d, 0d, 0d));
		marker.setLabelFont(new Font(marker.getLabelFont().getTypeFace(),
				marker.getLabelFont().getStyle(), getFontSize()));
		plot.addDomainMarker(marker);
	}

	/**
	 * 2つめの軸を設定
	 * 
	 * @param plot
	 */
	private void initSecondAxis(XYPlot plot) {

		int cnt = 1;
		int color = Color.GREEN;
		for (Entry<String, TimeSeriesCollection> entry : timeSeriresCollectionList
				.entrySet()) {
			TimeSeriesCollection tsc = entry.getValue();
			String axisName = String.valueOf(cnt);
			// Each collection gets its own hidden axis, named by its 1-based position in the map's
			// iteration.
			setSecondAxis(plot, tsc, axisName, 0, 50, false, 0, 5, color, 5);
			cnt++;
		}

	}

	/**
	 * 2つめ以降の軸を設定
	 * 
	 * @param plot
	 * @param dataset
	 * @param axisName
	 *            軸名
	 * @param rangeMin
	 *            目盛最小値
	 * @param rangeMax
	 *            目盛最大値
	 * @param isAutoRange
	 *            目盛最大値・最小値の自動調整
	 * @param limitRangMin
	 *            方向最小値
	 * @param limitRangMax
	 *            方向最大値
	 * @param axisColor
	 *            軸カラー
	 * @param tickCnt
	 *            軸目盛数
	 */
	private void setSecondAxis(XYPlot plot, XYDataset dataset, String axisName,
			int rangeMin, int rangeMax, boolean isAutoRange, int limitRangMin,
			int limitRangMax, int axisColor, int tickCnt) {

		// set the second renderer
		int axisCnt = plot.getRangeAxisCount();
		// The index is the current range axis count, so each call appends a new renderer, dataset
		// and axis at the next free slot. mapDatasetToRangeAxis then ties the new dataset to the
		// new axis.
		XYLineAndShapeRenderer xy = new XYLineAndShapeRenderer();
		xy.setBaseShapesVisible(true);
		xy.setBaseShapesFilled(true);
		xy.setDrawSeriesLineAsPath(true);
		xy.setSeriesStroke(0, 2.5f);
		xy.setSeriesOutlineStroke(0, 0.5f);
		plot.setRenderer(axisCnt, xy);

		plot.setDataset(axisCnt, dataset);
		NumberAxis axis = new NumberAxis(axisName);
		plot.setRangeAxis(axisCnt, axis);
		plot.mapDatasetToRangeAxis(axisCnt, axisCnt);

		ValueAxis yAxis2 = plot.getRangeAxis(axisCnt);
		yAxis2.setLabel(axisName);
		// The added axis is hidden and fixed to 0–100; the tick unit comes from tickCnt.
		yAxis2.setVisible(false);
		yAxis2.setRange(0d, 100d);
		yAxis2.setLimitRange(0d, 100d);
		yAxis2.setLimitAble(true);
		yAxis2.setTickLabelFont(new Font(yAxis2.getTickLabelFont().getTypeFace(),
				yAxis2.getTickLabelFont().getStyle(), getFontSize()));
		yAxis2.setTickLabelInsets(new RectangleInsets(1d, 1d, 1d, 1d));
		yAxis2.setLabelFont(new Font(yAxis2.getLabelFont().getTypeFace(),
				yAxis2.getLabelFont().getStyle(), getFontSize()));
		yAxis2.setLabelInsets(new RectangleInsets(1d, 1d, 1d, 1d));
		TickUnits tickUnits = new TickUnits();
		TickUnit unit = new NumberTickUnit(tickCnt, NumberFormat.getNumberInstance());
		tickUnits.add(unit);
		yAxis2.setStandardTickUnits(tickUnits);
	}

	/**
	 * 凡例を設定
	 * 
	 * @param chart
	 */
	private void initLegend(AFreeChart chart) {

		LegendTitle legend = chart.getLegend();
		if (legend != null) {
			legend.setItemFont(new Font(legend.getItemFont().getTypeFace(),
					legend.getItemFont().getStyle(), getFontSize()));
		}
	}

	/**
	 * ItemRendererを設定
	 */
	private void setXYRenderer(XYItemRenderer r, int chartType) {
		// In bar mode the very wide stroke turns each sample's spike into a bar-like block. In
		// line mode the preference width is used instead.
		float size = 13.5f;
		if (chartType == GEAPH_TYPE_LINE) {
			size = _axis_width;
		}
		// The number of legend items is taken as the number of series to style.
		int max = r.getLegendItems().getItemCount();
		for (int rendererCnt = 0; rendererCnt < max; rendererCnt++) {
			r.setSeriesStroke(rendererCnt, size);
			r.setSeriesOutlineStroke(rendererCnt, size);
		}
	}

	/**
	 * 縦軸の設定
	 * 
	 * @param yAxis
	 */
	private void setYAxis(ValueAxis yAxis) {
		// The view starts on 0–50, which is half of the 0–100 limit set on the next line.
		yAxis.setRange(0d, 50d);
		yAxis.setLimitRange(0d, 100d);
		yAxis.setLimitAble(true);
		yAxis.setTickLabelFont(new Font(yAxis.getTickLabelFont().getTypeFace(),
				yAxis.getTickLabelFont().getStyle(), getFontSize()));
		yAxis.setTickLabelInsets(new RectangleInsets(1d, 1d, 1d, 1d));
		yAxis.setLabelFont(new Font(yAxis.getLabelFont().getTypeFace(),
				yAxis.getLabelFont().getStyle(), getFontSize()));
		yAxis.setLabelInsets(new RectangleInsets(1d, 1d, 1d, 1d));

		TickUnits tickUnits = new TickUnits();
		TickUnit unit = new NumberTickUnit(5, NumberFormat.getNumberInstance());
		tickUnits.add(unit);
		yAxis.setStandardTickUnits(tickUnits);
	}

	/**
	 * 横軸領域の設定
	 * 
	 * @param xAxis
	 */
	private void setXAxis(DateAxis xAxis) {
		try {
			TickUnits tickUnitsDate = new TickUnits();
			// The axis offers only a one-hour tick unit, so ticks fall on each hour.
			TickUnit unitDate = new DateTickUnit(DateTickUnitType.HOUR, 1);
			tickUnitsDate.add(unitDate);
			xAxis.setStandardTickUnits(tickUnitsDate);
			xAxis.setTickLabelFont(new Font(xAxis.getTickLabelFont().getTypeFace(),
					xAxis.getTickLabelFont().getStyle(), getFontSize()));
			xAxis.setTickLabelInsets(new RectangleInsets(1d, 1d, 1d, 1d));
			xAxis.setDateFormatOverride(new SimpleDateFormat(_context
					.getString(R.string.graph_date_format)));
			xAxis.setVerticalTickLabels(true);
			// The window runs from six hours before latestData to one hour after it; e.g. a latest
			// sample at 14:30 shows 08:30–15:30. With no data, the window is centred on the
			// current time instead.
			Calendar min = Calendar.getInstance();
			if (latestData == null) {
				latestData = new Date();
			}
			min.setTime(latestData);
			min.add(Calendar.HOUR, -6);

			Calendar max = Calendar.getInstance();
			max.setTime(latestData);
			max.add(Calendar.HOUR, 1);
			xAxis.setMaximumDate(max.getTime());
			xAxis.setMinimumDate(min.getTime());
		} catch (Exception e) {

		}
	}

	/**
	 * CPU情報を設定
	 * 
	 * @param data
	 */
	protected XYDataset createDataset(EntityCollection data,
			ArrayList<MonitorDao> cpuItem, int chartType) {
		TimeSeriesCollection timeSelfCollection = null;
		try {
			timeSelfCollection = new TimeSeriesCollection();

			// A LinkedHashMap keeps series in cpuItem order, so series index i matches cpuItem i.
			// setVisibleAxis flags and getSeiesColor indexes rely on this. A duplicate display
			// name replaces the earlier entry, leaving one series per name.
			Map<String, TimeSeries> timeSeriesMap = new LinkedHashMap<String, TimeSeries>();

			for (MonitorDao dao : cpuItem) {
				TimeSeries ts = new TimeSeries(dao.getDisplayName());
				timeSeriesMap.put(dao.getDisplayName(), ts);
			}
			int cntIndex = 0;
			for (Entry<String, Entity> entry : data.getRowCollection()) {
				// Every row must be a MonitorDao; any other type makes the cast throw, and the
				// outer catch handles it.
				MonitorDao dao = (MonitorDao) entry.getValue();
				Date dt = new Date();
				dt.setTime(dao.getDate());
				Calendar cal = Calendar.getInstance();
				cal.setTime(dt);
				int secondCurrent = dt.getSeconds();
				// Date reports the month from 0 and the year less 1900, hence +1 and +1900 for
				// Millisecond. E.g. a getMonth() of 2 with getYear() of 124 becomes month 3, year
				// 2024.
				Millisecond second = new Millisecond(cal
						.get(Calendar.MILLISECOND), secondCurrent, dt.getMinutes(),
						dt.getHours(), dt.getDate(), dt.getMonth() + 1, dt
								.getYear() + 1900);
				if (cntIndex == 0) {
					latestData = dt;
				}
				firstData = dt;
				// A row whose display name is not among cpuItem gives null here. The call on it
				// throws, and the outer catch returns the collection before any series has been
				// added.
				TimeSeries ts = timeSeriesMap.get(dao.getDisplayName());
				// For the bar type, zero points are added 60 seconds before and after each sample,
				// so the line drops to zero around it and draws a spike. This works together with
				// the wide stroke in setXYRenderer. A zero point never replaces a sample already
				// stored at that time (add throws then), e.g. of a neighbour 60 seconds away.
				if (chartType == GEAPH_TYPE_BAR) {
					Millisecond secondBefor = new Millisecond(cal
							.get(Calendar.MILLISECOND), secondCurrent - 60, dt
							.getMinutes(), dt.getHours(), dt.getDate(), dt
							.getMonth() + 1, dt.getYear() + 1900);
					try {
						ts.add(secondBefor, 0d);
					} catch (Exception e) {
					}
				}

				// addOrUpdate lets the real sample overwrite a zero point placed at this time by a
				// neighbouring sample, or an earlier sample with the same time.
				ts.addOrUpdate(second, dao.getCpu());
				
				
				if (chartType == GEAPH_TYPE_BAR) {
					Millisecond secondAfter = new Millisecond(cal
							.get(Calendar.MILLISECOND),
							secondCurrent + 60, dt.getMinutes(), dt.getHours(),
							dt.getDate(), dt.getMonth() + 1,
							dt.getYear() + 1900);
					try {
						ts.add(secondAfter, 0d);
					} catch (Exception e) {
					}
				}
				cntIndex++;
			}
			for (Entry<String, TimeSeries> entry : timeSeriesMap.entrySet()) {
				// Series are attached only after all rows are read, so an exception midway yields
				// an empty collection rather than a partial one.
				timeSelfCollection.addSeries(entry.getValue());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeSelfCollection;
	}

	/**
	 * Flag i shows or hides series i of the first renderer. A shorter array leaves the remaining
	 * series unchanged, and repaint redraws with the new visibility.
	 */
	public void setVisibleAxis(boolean[] _selected_apps_boolean) {
		XYPlot plot = (XYPlot) chart.getPlot();
		XYItemRenderer r = plot.getRenderer(0);
		int index = 0;
		for (boolean isSelected : _selected_apps_boolean) {
			r.setSeriesVisible(index, isSelected);
			index++;
		}
		repaint();
	}

	public int getSeiesColor(int index) {
		XYItemRenderer r = ((XYPlot) chart.getPlot()).getRenderer(0);
		// GRAY is returned when no paint has been set for that series index on the first renderer.
		return r.getSeriesPaintType(index) == null ? Color.GRAY : PaintUtility
				.createPaint(r.getSeriesPaintType(index)).getColor();
	}

}

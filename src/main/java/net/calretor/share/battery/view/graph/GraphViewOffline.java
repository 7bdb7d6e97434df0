/*
 * Builds a time-series line chart of battery records. The constructor reads the line width and
 * marker flag from the default shared preferences, then turns an EntityCollection of
 * BatteryInfoDao rows into a battery-level dataset plus one collection per extra metric, and then
 * builds the AFreeChart. createDataset must run before createChart, because initSecondAxis reads
 * the per-metric collection fields and setXAxis reads latestData, and createDataset sets both.
 * Each metric switched on in the AttributeDao gets its own renderer, dataset index and numeric
 * range axis, added after the primary axis. Seven day markers and a seven-hour window ending one
 * hour after the newest record frame the X axis.
 */
package net.calretor.share.battery.view.graph;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import net.calretor.framework.app.data.entity.Entity;
import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.share.battery.R;
import net.calretor.share.battery.dao.AttributeDao;
import net.calretor.share.battery.dao.BatteryInfoDao;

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
import org.afree.graphics.SolidColor;
import org.afree.graphics.geom.Font;
import org.afree.ui.RectangleInsets;

/**
 * The chart is built once, in the constructor; the fields below keep the intermediate datasets and
 * the settings that the build steps share.
 */
public class GraphViewOffline extends GraphView {
	/** データ */
	TimeSeriesCollection _dsTemparent = null; // 温度
	/**
	 * Each collection holds exactly one series and is replaced by createDataset; a series stays
	 * empty when its metric is switched off in the attribute.
	 */
	TimeSeriesCollection _dsFreeMemory = null; // 空きメモリ
	TimeSeriesCollection _dsBacklight = null; // バックライト設定値
	TimeSeriesCollection _dsWifi = null; // Wifi利用
	TimeSeriesCollection _ds3g = null; // 3G利用
	TimeSeriesCollection _dsBlueTooth = null; // BlueTooth利用
	TimeSeriesCollection _dsScreenOn = null; // スクリーンオン
	TimeSeriesCollection _dsStandAppNum = null; // 常駐アプリ数
	TimeSeriesCollection _dsStandServiceNum = null; // 常駐サービス数
	TimeSeriesCollection _dsGps = null; // GPS利用

	/**
	 * May be null, in which case only the battery level is plotted and no extra axes are added.
	 */
	AttributeDao _graphAttribute = null;

	/** 最新データの日付時間 */
	public Date latestData = null;
	/** 過去データの日付時間 */
	public Date firstData = null;

	/**
	 * Must be set before loadSetting and createDataset run, because both read preferences or
	 * string resources through it.
	 */
	public Context _context = null;

	final public int GRAPH_AREA_WEEK = 0;
	final public int GRAPH_AREA_MONTH = 1;
	final public int GRAPH_AREA_3MONTH = 2;

	/** ライン幅 */
	float _axis_width = 2;
	/** マーカ表示フラグ */
	boolean _visible_marker = true;

	/**
	 * コンストラクタ コンテキスト、データ、グラフ属性を渡す
	 * 
	 * @param context
	 * @param resultItemList
	 * @param graphAttribute
	 */
	public GraphViewOffline(Context context, EntityCollection resultItemList,
			AttributeDao graphAttribute) {
		super(context);

		// Assigned first because loadSetting below reads preferences through it.
		_context = context;

		// 設定読み込み
		loadSetting();

		// Must be set before createDataset, which checks the attribute flags to decide which
		// metric series to fill.
		_graphAttribute = graphAttribute;
		// XYデータセットの作成
		XYDataset xydataset = this.createDataset(resultItemList);

		// チャートを作成
		AFreeChart chart = this.createChart(xydataset);

		// Hands the finished chart to the GraphView base for drawing.
		this.setChart(chart);
	}

	/**
	 * 設定読み込み
	 */
	private void loadSetting() {
		// A missing line-width preference defaults to "3" and a missing marker flag defaults to
		// false, so these override the field initializers.
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(_context);
		// ライン幅取得
		String numText = pref.getString(
				_context.getString(R.string.ids_graph_line_width), "3");
		// A stored width that is not a number makes Float.valueOf throw, and the exception leaves
		// the constructor.
		_axis_width = Float.valueOf(numText);

		// マーカ表示フラグ
		_visible_marker = pref.getBoolean(
				_context.getString(R.string.ids_graph_visible_marker), false);
	}

	/**
	 * 折れ線グラフを作成
	 * 
	 * @param dataset
	 *            グラフの元となるデータセット
	 * @return 作成された折れ線グラフ
	 */
	private AFreeChart createChart(XYDataset dataset) {
		// create the chart...
		AFreeChart chart = ChartFactory.createTimeSeriesChart("", "",
				_context.getString(R.string.graph_y_title), dataset, true,
				false, false);

		// 透明にする
		chart.setBackgroundPaintType(new SolidColor(Color.argb(0, 1, 1, 1)));
		// グラフの上下左右余白を設定する
		chart.setPadding(new RectangleInsets(10, 0, 5, 5));
		
		// The time-series factory builds an XYPlot, so the cast holds; dataset and axis index 0 on
		// this plot carry the battery-level series.
		XYPlot plot = (XYPlot) chart.getPlot();
		plot.setBackgroundPaintType(new SolidColor(Color.WHITE));
		/*** 罫線の設定 ***/
		plot.setDomainGridlinePaintType(new SolidColor(Color.GRAY));
		plot.setRangeGridlinePaintType(new SolidColor(Color.GRAY));

		// A zero offset places the axes directly against the data area.
		plot.setAxisOffset(new RectangleInsets(0.0, 0.0, 0.0, 0.0));
		plot.setDomainCrosshairVisible(true);
		plot.setRangeCrosshairVisible(true);

		// Runs after the plot exists; each enabled metric takes the next free range-axis index, so
		// the order of the checks decides the axis order.
		initSecondAxis(plot);

		// 凡例を設定
		initLegend(chart);

		// 線グラフ形式−−−−−−−−−−−−−−−−−−−−−−−－－－－－－－－－－－−－－－－
		XYItemRenderer r = plot.getRenderer(0);

		// The guard keeps the cast from failing if the factory returns another renderer type; in
		// that case only the stroke widths below are applied.
		if (r instanceof XYLineAndShapeRenderer) {
			XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) r;
			// 点表示/非表示
			renderer.setBaseShapesVisible(_visible_marker);
			// 点内部の境界線表示/非表示
			renderer.setBaseShapesFilled(_visible_marker);

			// 系列の線をパスとして描画する
			renderer.setDrawSeriesLineAsPath(true);

		}
		// Sets the user's line width on the primary renderer's series, to match the extra axes,
		// which get the same width in setSecondAxis.
		this.setXYRenderer(r);

		// X軸の設定
		this.setXAxis((DateAxis) plot.getDomainAxis());
		// 縦軸にマーカーをつける
		this.setMarker(plot);

		// Y軸を設定
		this.setYAxis(plot.getRangeAxis(0));

		// Returns the chart with the domain markers and all three axis setups already applied.
		return chart;
	}

	/**
	 * マーカ付与（7日分の縦軸を表示）
	 * 
	 * @param plot
	 */
	private void setMarker(XYPlot plot) {
		// Only the hour and minute are zeroed here; seconds and milliseconds keep the current
		// time's values.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		// The calendar moves forward two days and the loop steps back one day before each marker.
		// If today is the 10th, markers land on the 11th, 10th, and so on down to the 5th, which
		// makes seven lines from tomorrow back to five days ago.
		cal.add(Calendar.DATE, 2);

		final int dayCnt = 7;
		for (int current = 0; current < dayCnt; current++) {
			cal.add(Calendar.DATE, -1);
			setMarkerItem(plot, cal.getTime());
		}
	}

	/**
	 * マーカ表示
	 * 
	 * @param plot
	 * @param time
	 */
	private void setMarkerItem(XYPlot plot, Date time) {
		// The marker value is epoch milliseconds, the same unit the DateAxis uses for its values.
		Marker marker = new ValueMarker(time.getTime());
		marker.setLabelPaintType(new SolidColor(Color.argb(255, 196, 0, 0)));
		marker.setPaintType(new SolidColor(Color.argb(255, 196, 0, 0)));
		marker.setStroke(1.5f);
		// The label shows month/day and the abbreviated weekday in the default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd(E)");
		marker.setLabel(sdf.format(time));
		marker.setLabelOffset(new RectangleInsets(10, 0, 0, 0));
		marker.setLabelFont(new Font(marker.getLabelFont().getTypeFace(),
				marker.getLabelFont().getStyle(), getFontSize()));
		plot.addDomainMarker(marker);
	}

	/**
	 * 第2軸設定
	 * 
	 * @param plot
	 */
	private void initSecondAxis(XYPlot plot) {
		// 追加軸設定
		if (_graphAttribute != null) {
			// Each metric has a fixed visible range and tick spacing; free memory, for example,
			// shows 90 to 200 with a tick every 10.
			if (_graphAttribute.isShowAxisFreeMemory()) {
				this.setSecondAxis(plot, _dsFreeMemory, _context
						.getString(R.string.freeMemory), 90, 200, false, 20,
						300, Color.BLUE, 10);
			}
			if (_graphAttribute.isShowAxisBackLight()) {
				this.setSecondAxis(plot, _dsBacklight, _context
						.getString(R.string.backlight), 0, 100, false, 0, 100,
						Color.GREEN, 10);
			}
			if (_graphAttribute.isShowAxisWifi()) {
				this.setSecondAxis(plot, _dsWifi, _context
						.getString(R.string.wifi), 0, 1, false, 0, 1,
						Color.GREEN, 1);
			}
			if (_graphAttribute.isShowAxis3G()) {
				this.setSecondAxis(plot, _ds3g, _context
						.getString(R.string.threeG), 0, 1, false, 0, 1,
						Color.GREEN, 1);
			}
			if (_graphAttribute.isShowAxisBlueTooth()) {
				this.setSecondAxis(plot, _dsBlueTooth, _context
						.getString(R.string.Bluetooth), 0, 1, false, 0, 1,
						Color.GREEN, 1);
			}
			if (_graphAttribute.isShowAxisTemp()) {
				this.setSecondAxis(plot, _dsTemparent, _context
						.getString(R.string.temperatue), 30, 60, false, 20, 60,
						Color.GREEN, 5);
			}
			if (_graphAttribute.isShowAxisGps()) {
				this.setSecondAxis(plot, _dsGps, _context
						.getString(R.string.gps), 0, 10, false, 0, 1,
						Color.GREEN, 1);
			}
			if (_graphAttribute.isShowAxisStandAppNum()) {
				this.setSecondAxis(plot, _dsStandAppNum, _context
						.getString(R.string.stand_app_num), 0, 50, false, 0, 5,
						Color.GREEN, 5);
			}
			if (_graphAttribute.isShowAxisStandServiceNum()) {
				this.setSecondAxis(plot, _dsStandServiceNum, _context
						.getString(R.string.stand_service_num), 0, 50, false,
						0, 5, Color.GREEN, 5);
			}
		}
	}

	/**
	 * The current range-axis count becomes the new index for the renderer, dataset and axis alike.
	 * The first call therefore uses index 1 and the next uses 2, and mapDatasetToRangeAxis ties
	 * each dataset to its own axis. tickCnt is the spacing between ticks in axis units, not a
	 * count of ticks.
	 */
	private void setSecondAxis(XYPlot plot, XYDataset dataset, String axisName,
			int rangeMin, int rangeMax, boolean isAutoRange, int limitRangMin,
			int limitRangMax, int axisColor, int tickCnt) {
		// 線の設定2
		int axisCnt = plot.getRangeAxisCount();
		XYLineAndShapeRenderer xy = new XYLineAndShapeRenderer();

		// 点表示/非表示
		xy.setBaseShapesVisible(_visible_marker);
		// 点内部の境界線表示/非表示
		xy.setBaseShapesFilled(_visible_marker);

		// 系列の線をパスとして描画する
		xy.setDrawSeriesLineAsPath(true);

		// 第2軸の線の太さを設定
		xy.setSeriesStroke(0, _axis_width);
		// Only series 0 is styled, since each metric collection holds a single series.
		xy.setSeriesOutlineStroke(0, _axis_width);
		// 設定2反映
		plot.setRenderer(axisCnt, xy);
		// 第2軸データをセット
		plot.setDataset(axisCnt, dataset);
		// ---------------------------
		// Y軸設定----------------------------------------------
		// 2.軸作成
		NumberAxis axis = new NumberAxis(axisName);
		// ---------------------------
		// 3.軸セット
		plot.setRangeAxis(axisCnt, axis);
		// ---------------------------
		// 4.データセットを第2軸に対応付ける
		plot.mapDatasetToRangeAxis(axisCnt, axisCnt);
		// 5.軸の設定-------------------------------------------
		ValueAxis yAxis = plot.getRangeAxis(axisCnt);
		yAxis.setLabel(axisName);
		// The range is fixed from the given values; a backlight axis, for example, always shows 0
		// to 100.
		yAxis.setRange(rangeMin, rangeMax);
		yAxis.setTickLabelFont(new Font(yAxis.getTickLabelFont().getTypeFace(),
				yAxis.getTickLabelFont().getStyle(), getFontSize()));
		yAxis.setTickLabelInsets(new RectangleInsets(1, 1, 1, 1));

		yAxis.setLabelFont(new Font(yAxis.getLabelFont().getTypeFace(), yAxis
				.getLabelFont().getStyle(), getFontSize()));
		yAxis.setLabelInsets(new RectangleInsets(1, 1, 1, 1));
		TickUnits tickUnits = new TickUnits();
		TickUnit unit = new NumberTickUnit(tickCnt, NumberFormat
				.getNumberInstance());
		tickUnits.add(unit);
		// With only one tick unit available, the axis cannot switch to a coarser or finer spacing
		// when it is resized.
		yAxis.setStandardTickUnits(tickUnits);

	}

	/**
	 * 凡例設定
	 * 
	 * @param chart
	 */
	private void initLegend(AFreeChart chart) {

		// getLegend returns null when the chart has no legend; the factory call in createChart
		// asks for a legend, but the check keeps this safe either way.
		LegendTitle legend = chart.getLegend();
		if (legend != null) {
			legend.setItemFont(new Font(legend.getItemFont().getTypeFace(),
					legend.getItemFont().getStyle(), getFontSize()));
		}
	}

	/**
	 * XYRenderer設定
	 * 
	 * @param r
	 *            XYItemRenderer
	 */
	private void setXYRenderer(XYItemRenderer r) {
		// The loop bound comes from the renderer's legend items, so series without a legend item
		// do not get the wider stroke.
		int max = r.getLegendItems().getItemCount();
		for (int rendererCnt = 0; rendererCnt < max; rendererCnt++) {
			// 線の太さを設定
			r.setSeriesStroke(rendererCnt, _axis_width);
			r.setSeriesOutlineStroke(rendererCnt, _axis_width);
		}
	}

	/**
	 * Y軸設定
	 * 
	 * @param yAxis
	 */
	private void setYAxis(ValueAxis yAxis) {

		// The battery-level axis is pinned to 0 to 100 with a tick every 5, and the same bounds
		// are set as its limit range.
		yAxis.setRange(0.0, 100.0);
		yAxis.setLimitRange(0, 100.0);
		yAxis.setLimitAble(true);
		yAxis.setTickLabelFont(new Font(yAxis.getTickLabelFont().getTypeFace(),
				yAxis.getTickLabelFont().getStyle(), getFontSize()));
		yAxis.setTickLabelInsets(new RectangleInsets(1, 1, 1, 1));

		yAxis.setLabelFont(new Font(yAxis.getLabelFont().getTypeFace(), yAxis
				.getLabelFont().getStyle(), getFontSize()));
		yAxis.setLabelInsets(new RectangleInsets(1, 1, 1, 1));
		TickUnits tickUnits = new TickUnits();
		TickUnit unit = new NumberTickUnit(5.0, NumberFormat
				.getNumberInstance());
		tickUnits.add(unit);
		yAxis.setStandardTickUnits(tickUnits);

	}

	/**
	 * Draws hourly ticks with vertical labels in the date format from the string resources.
	 */
	private void setXAxis(DateAxis xAxis) {
		// 目盛りの単位を示すクラスを作成
		TickUnits tickUnitsDate = new TickUnits();
		// 目盛りの単位を1時間に設定
		TickUnit unitDate = new DateTickUnit(DateTickUnitType.HOUR, 1);
		tickUnitsDate.add(unitDate);
		// 目盛りの単位を設定
		xAxis.setStandardTickUnits(tickUnitsDate);
		xAxis.setTickLabelFont(new Font(xAxis.getTickLabelFont().getTypeFace(),
				xAxis.getTickLabelFont().getStyle(), getFontSize()));
		xAxis.setTickLabelInsets(new RectangleInsets(1, 1, 1, 1));
		xAxis.setDateFormatOverride(new SimpleDateFormat(_context
				.getString(R.string.graph_date_format)));
		xAxis.setVerticalTickLabels(true);
		// X軸に表示する範囲をセット
		Calendar min = Calendar.getInstance();
		// latestData is set by createDataset; if no row was added, it still holds the time when
		// createDataset ran.
		min.setTime(latestData);
		// The window runs from six hours before the newest record to one hour after it; with the
		// newest record at 14:00, the axis shows 08:00 to 15:00.
		min.add(Calendar.HOUR, -6);

		Calendar max = Calendar.getInstance();
		max.setTime(latestData);
		max.add(Calendar.HOUR, 1);
		xAxis.setMaximumDate(max.getTime());
		xAxis.setMinimumDate(min.getTime());
	}

	/**
	 * Builds eleven series, all keyed by millisecond periods. Only the battery-level collection is
	 * returned; the other collections reach the plot through the fields read by initSecondAxis.
	 */
	protected XYDataset createDataset(EntityCollection resultItemList) {
		// データセットを作成して設定データの時間と価を設定
		TimeSeries timeBattery = new TimeSeries(_context
				.getString(R.string.level_short), Millisecond.class);
		TimeSeries timeTemperatue = new TimeSeries(_context
				.getString(R.string.temperatue), Millisecond.class);
		TimeSeries timeFreeMemory = new TimeSeries(_context
				.getString(R.string.freeMemory), Millisecond.class);
		TimeSeries timeBacklight = new TimeSeries(_context
				.getString(R.string.backlight), Millisecond.class);
		TimeSeries timeWifi = new TimeSeries(_context
				.getString(R.string.wifi), Millisecond.class);
		TimeSeries time3G = new TimeSeries(_context
				.getString(R.string.threeG), Millisecond.class);
		TimeSeries timeBlueTooth = new TimeSeries(_context
				.getString(R.string.Bluetooth), Millisecond.class);
		TimeSeries timeGps = new TimeSeries(_context
				.getString(R.string.gps), Millisecond.class);
		TimeSeries timeStandAppNum = new TimeSeries(_context
				.getString(R.string.stand_app_num), Millisecond.class);
		TimeSeries timeStandServiceNum = new TimeSeries(_context
				.getString(R.string.stand_service_num), Millisecond.class);
		TimeSeries timeScreenOn = new TimeSeries(_context
				.getString(R.string.screen_on), Millisecond.class);

		// 最新データ
		latestData = new Date();
		// 最古データ
		firstData = new Date();
		// cnt counts only rows that were fully added. The first such row becomes latestData and
		// the last becomes firstData, so the rows are treated as newest first. With no rows, both
		// dates stay at the current time.
		int cnt = 0;
		for (Map.Entry<String, Entity> entry : resultItemList.getRowCollection()) {
			// The cast sits outside the try block, so a row of any other type throws out of the
			// constructor instead of being skipped.
			BatteryInfoDao result = (BatteryInfoDao) entry.getValue();

			Date dt = new Date();
			dt.setTime(result.getDate());

			try {

				Calendar cal = Calendar.getInstance();
				cal.setTime(dt);

				// Date's month is zero-based and its year counts from 1900, hence the +1 and
				// +1900. Millisecond takes its fields in order from milliseconds up to year.
				Millisecond second = new Millisecond(cal
						.get(Calendar.MILLISECOND), dt.getSeconds(), dt
						.getMinutes(), dt.getHours(), dt.getDate(), dt
						.getMonth() + 1, dt.getYear() + 1900);
				// TimeSeries.add throws when a period is already present. The empty catch then
				// skips the rest of that row, including the cnt and date updates, and leaves any
				// values already added for it in place.
				timeBattery.add(second, result.getLevel());
				// Without an attribute, only the battery level is recorded for each row.
				if (_graphAttribute != null) {
					if (_graphAttribute.isShowAxisFreeMemory()) {
						timeFreeMemory.add(second, result.getFreeMemory());
					}
					if (_graphAttribute.isShowAxisBackLight()) {
						timeBacklight.add(second, result.getBacklight());
					}
					if (_graphAttribute.isShowAxisWifi()) {
						timeWifi.add(second, result.getUseWifi());
					}
					if (_graphAttribute.isShowAxis3G()) {
						time3G.add(second, result.getUse3G());
					}
					if (_graphAttribute.isShowAxisBlueTooth()) {
						timeBlueTooth.add(second, result.getUseBlueTooth());
					}
					if (_graphAttribute.isShowAxisTemp()) {
						timeTemperatue
								.add(second, result.getTemperature(_context));
					}
					if (_graphAttribute.isShowAxisGps()) {
						timeGps.add(second, result.getUseGps());
					}
					if (_graphAttribute.isShowAxisStandAppNum()) {
						timeStandAppNum.add(second, result.getStandApp());
					}
					if (_graphAttribute.isShowAxisStandServiceNum()) {
						timeStandServiceNum
								.add(second, result.getStandService());
					}
				}
				// Only the first row added sets latestData.
				if (cnt == 0) {
					latestData = dt;
				}
				firstData = dt;
				cnt++;

			} catch (Exception e) {
			}
		}

		// データセットの作成
		XYDataset xydataset = new TimeSeriesCollection();
		// The collections are recreated on every call, so earlier datasets held in these fields
		// are replaced.
		_dsTemparent = new TimeSeriesCollection();
		_dsBacklight = new TimeSeriesCollection();
		_dsFreeMemory = new TimeSeriesCollection();
		_dsWifi = new TimeSeriesCollection();
		_ds3g = new TimeSeriesCollection();
		_dsBlueTooth = new TimeSeriesCollection();
		_dsScreenOn = new TimeSeriesCollection();
		_dsStandAppNum = new TimeSeriesCollection();
		_dsStandServiceNum = new TimeSeriesCollection();
		_dsGps = new TimeSeriesCollection();

		// データ登録
		((TimeSeriesCollection) xydataset).addSeries(timeBattery);
		// The metric series are attached even when empty, so every field holds a non-null
		// collection before initSecondAxis runs.
		_dsTemparent.addSeries(timeTemperatue);
		_dsBacklight.addSeries(timeBacklight);
		_dsFreeMemory.addSeries(timeFreeMemory);
		_dsWifi.addSeries(timeWifi);
		_ds3g.addSeries(time3G);
		_dsBlueTooth.addSeries(timeBlueTooth);
		_dsScreenOn.addSeries(timeScreenOn);
		_dsStandAppNum.addSeries(timeStandAppNum);
		_dsStandServiceNum.addSeries(timeStandServiceNum);
		_dsGps.addSeries(timeGps);
		// The caller receives only the battery-level collection, which the chart factory places at
		// dataset index 0.
		return xydataset;
	}
}

/*
 * Builds an Android time-series line chart of battery levels. It plots one series for the local
 * device and one series for each other account against a 0–100 value axis. The constructor reads
 * line width and marker visibility from default shared preferences, converts the entity rows into
 * a TimeSeriesCollection, then builds and styles the chart and passes it to the parent view
 * through setChart. createDataset records latestData while reading rows, and setXAxis later
 * anchors its visible window on that value, so the dataset must be built before the chart. Daily
 * markers, font sizes from getFontSize and per-series stroke widths are applied to the plot once
 * it exists.
 */
package net.calretor.share.battery.view.graph;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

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
 * グラフ表示View
 */
public class GraphViewOnline extends GraphView {

	/** Attributeの情報 */
	AttributeDao _graphAttribute = null;

	/** 表示データの最後 */
	public Date latestData= null;

	/** 表示データの開始 */
	public Date firstData = null;

	/** ActivityのContext */
	public Context _context = null;

	/** 1週間分の表示モード */
	public final int GRAPH_AREA_WEEK = 0;

	/** 1ヶ月分の表示モード */
	public final int GRAPH_AREA_MONTH = 1;

	/** 3ヶ月分の表示モード */
	public final int GRAPH_AREA_3MONTH = 2;

	/** グラフの線の太さ */
	float _axis_width = 2.0f;

	/** マーカーを表示するかどうか */
	boolean _visible_marker = true;

	/** グラフ情報 */
	HashMap<String, TimeSeriesCollection> timeSeriresCollectionList = null;

	/**
	 * コンストラクタ
	 * @param context
	 * @param selfData
	 * @param otherResults
	 * @param attribute
	 */
	public GraphViewOnline(Context context,
						   EntityCollection selfData, TreeMap<String, EntityCollection> otherResults,
						   AttributeDao attribute) {
		super(context);
		// _context must be assigned before loadSetting and createDataset, because both read
		// preferences and string resources through it.
		_context = context;
		// Settings load first because createChart reads _visible_marker and _axis_width while
		// styling the renderers.
		this.loadSetting();
		setChart(createChart(createDataset(selfData, otherResults)));
	}

	private void loadSetting() {

		// The width preference is stored as a string with a default of "3" and is parsed here; a
		// non-numeric value makes Float.valueOf throw NumberFormatException out of the
		// constructor.
		_axis_width = Float.valueOf(
				PreferenceManager.getDefaultSharedPreferences(_context).
				getString(_context.getString(R.string.ids_graph_line_width), "3")
		);

		// Marker shapes stay hidden when the preference has never been set.
		_visible_marker = PreferenceManager.getDefaultSharedPreferences(_context).
		getBoolean(_context.getString(R.string.ids_graph_visible_marker), false);
	}

	private AFreeChart createChart(XYDataset dataset) {

		// Title and X-axis label are empty; the three flags turn the legend on and tooltips and
		// URLs off, which is why initLegend finds a legend to resize.
		AFreeChart chart = ChartFactory.createTimeSeriesChart("",
				"",
				_context.getString(R.string.graph_y_title),
				dataset, true,
				false, false
				);

		// An alpha of 0 makes the chart background transparent, so only the white plot area is
		// painted.
		chart.setBackgroundPaintType(new SolidColor(Color.argb(0, 1,1,1)));
		chart.setPadding(new RectangleInsets(10,0,5,5));

		// 軸のタイトルと線の太さ
		XYPlot plot = (XYPlot) chart.getPlot();
		plot.setBackgroundPaintType(new SolidColor(Color.WHITE));
		plot.setDomainGridlinePaintType(new SolidColor(Color.GRAY));
		plot.setRangeGridlinePaintType(new SolidColor(Color.GRAY));
		plot.setAxisOffset(new RectangleInsets(0.0, 0.0, 0.0, 0.0));
		plot.setDomainCrosshairVisible(true);
		plot.setRangeCrosshairVisible(true);

		// 凡例
		this.initLegend(chart);

		// Every renderer on the plot gets the marker-visibility setting, when it is a
		// line-and-shape renderer, and the preferred stroke width.
		for( int rCnt=0;rCnt<plot.getRendererCount();rCnt++) {
			XYItemRenderer r = plot.getRenderer(rCnt);
			if( r instanceof XYLineAndShapeRenderer ) {
				XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) r;
				renderer.setBaseShapesVisible(_visible_marker);
				renderer.setBaseShapesFilled(_visible_marker);
				renderer.setDrawSeriesLineAsPath(true);
			}
			// 線の太さ
			setXYRenderer(r);
		}
		// X軸
		setXAxis((DateAxis) plot.getDomainAxis());

		// 日付のマーカー
		this.setMarker(plot);

		// Y軸
		setYAxis(plot.getRangeAxis(0));
		return chart;

	}


	/**
	 * Adds 30 vertical day markers at 00:00 local time, stepping backwards one day at a time.
	 */
	private void setMarker ( XYPlot plot ) {

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.add(Calendar.DAY_OF_MONTH, 2);

		int dayCnt = 30;
		for( int current=0;current<dayCnt;++current ) {
			// The step back happens before each marker, which is why the calendar starts two days
			// ahead: the first marker lands on tomorrow and the thirtieth on 28 days before today.
			cal.add(Calendar.DAY_OF_MONTH, -1);

			this.setMarkerItem(plot, cal.getTime());

		}

	}

	private void setMarkerItem( XYPlot plot, Date time ) {

		// The marker is placed at the date's epoch milliseconds, the same unit the DateAxis uses
		// for the domain.
		Marker marker = new ValueMarker(time.getTime());
		marker.setLabelPaintType(new SolidColor(Color.argb(255, 196, 0, 0)));
		marker.setPaintType(new SolidColor(Color.argb(255, 196, 0, 0)));
		marker.setStroke(1.5f);
		// The label shows month/day with an abbreviated weekday, written in the device's default
		// locale.
		SimpleDateFormat format = new SimpleDateFormat("MM/dd(E)");
		marker.setLabel(format.format(time));
		marker.setLabelOffset(new RectangleInsets(10, 0, 0, 0));

		//フォントのサイズだけ更新する
		marker.setLabelFont(
				new Font(marker.getLabelFont().getTypeFace(),
						marker.getLabelFont().getStyle(), this.getFontSize()));

		// Only the font size differs from the library default; typeface and style are copied from
		// the existing label font.
		plot.addDomainMarker(marker);

	}

	@SuppressWarnings("unused")
	private void initSecondAxis( XYPlot plot ) {

		int cnt = 1;
		for(Map.Entry<String, TimeSeriesCollection> entry : timeSeriresCollectionList.entrySet() ) {
			TimeSeriesCollection tsc = entry.getValue();
			String axisName = String.valueOf(cnt);
			setSecondAxis(plot,tsc,axisName,0,50,false,0,5,Color.GREEN,5);
			++cnt;
		}
	}

	private void setSecondAxis( XYPlot plot , XYDataset dataset, String axisName,
			int rangeMin, int rangeMax, boolean isAutoRange, int limitRangMin, int limitRangMax,
			int axisColor, int tickCnt ) {

		//軸がすでにいくつなのかを取得
		int axisCnt = plot.getRangeAxisCount();

		// 表示スタイル
		XYLineAndShapeRenderer xy = new XYLineAndShapeRenderer();
		xy.setBaseShapesVisible(_visible_marker);
		xy.setBaseShapesFilled(_visible_marker);
		xy.setDrawSeriesLineAsPath(true);
		xy.setSeriesStroke(0, _axis_width);
		xy.setSeriesOutlineStroke(0, _axis_width);
		plot.setRenderer(axisCnt, xy);

		//各データベースの選択
		plot.setDataset(axisCnt, dataset);

		// 軸タイトル
		NumberAxis axis = new NumberAxis(axisName);
		plot.setRangeAxis(axisCnt, axis);
		plot.mapDatasetToRangeAxis(axisCnt, axisCnt);

		// タイトル
		ValueAxis yAxis = plot.getRangeAxis(axisCnt);
		yAxis.setLabel(axisName);
		yAxis.setVisible(false);

		// 縦軸 (0% ~ 100%)
		yAxis.setRange(0.0, 100.0);
		yAxis.setLimitRange(0.0, 100.0);
		yAxis.setLimitAble(true);

		// フォントを設定
		yAxis.setTickLabelFont(new Font(
				yAxis.getTickLabelFont().getTypeFace(),
				yAxis.getTickLabelFont().getStyle(), this.getFontSize()));
		yAxis.setTickLabelInsets(new RectangleInsets(1, 1, 1, 1));
		yAxis.setLabelFont(new Font(
				yAxis.getLabelFont().getTypeFace(),
				yAxis.getLabelFont().getStyle(), this.getFontSize()));
		yAxis.setLabelInsets(new RectangleInsets(1, 1, 1, 1));

		// 目盛
		TickUnits tickUnits = new TickUnits();
		TickUnit unit = new NumberTickUnit(tickCnt,
				NumberFormat.getNumberInstance());
		tickUnits.add(unit);
		yAxis.setStandardTickUnits(tickUnits);

	}

	/**
	 * The null check covers charts built without a legend; only the legend item font size is
	 * changed.
	 */
	private void initLegend( AFreeChart chart ) {

		LegendTitle legend = chart.getLegend();
		if( legend != null ) {

			legend.setItemFont(
					new Font(legend.getItemFont().getTypeFace(),
							legend.getItemFont().getStyle(), this.getFontSize()));
		}
	}


	/**
	 * The renderer's legend item count serves as its series count, so each series with a legend
	 * entry gets the preferred width for both its line and its shape outline.
	 */
	private void setXYRenderer( XYItemRenderer r ) {

		int max = r.getLegendItems().getItemCount();
		for( int rendererCnt=0;rendererCnt<max;rendererCnt++) {
			r.setSeriesStroke(rendererCnt, _axis_width);
			r.setSeriesOutlineStroke(rendererCnt, _axis_width);
		}
	}

	/**
	 * Fixes the value axis to 0–100, and setLimitAble keeps it inside that range; ticks use a
	 * 5-unit step.
	 */
	private void setYAxis( ValueAxis yAxis ) {

		// 縦軸 (0% ~ 100%)
		yAxis.setRange(0.0, 100.0);
		yAxis.setLimitRange(0.0, 100.0);
		yAxis.setLimitAble(true);

		// フォントを設定
		yAxis.setTickLabelFont(new Font(
				yAxis.getTickLabelFont().getTypeFace(),
				yAxis.getTickLabelFont().getStyle(), this.getFontSize()));
		yAxis.setTickLabelInsets(new RectangleInsets(1, 1, 1, 1));
		yAxis.setLabelFont(new Font(
				yAxis.getLabelFont().getTypeFace(),
				yAxis.getLabelFont().getStyle(), this.getFontSize()));
		yAxis.setLabelInsets(new RectangleInsets(1, 1, 1, 1));

		// 目盛
		TickUnits tickUnits = new TickUnits();
		// Only this one tick size is registered, so the axis has no coarser step to fall back on.
		TickUnit unit = new NumberTickUnit(5,
				NumberFormat.getNumberInstance());
		tickUnits.add(unit);
		yAxis.setStandardTickUnits(tickUnits);

	}

	/**
	 * Shows a window from 6 hours before latestData to 1 hour after it, with hourly vertical tick
	 * labels in the format taken from resources. Any exception raised during setup is caught and
	 * ignored, which can leave the axis only partly configured.
	 */
	private void setXAxis( DateAxis xAxis ) {


		try {
			TickUnits tickUnitsDate = new TickUnits();
			TickUnit unitDate = new DateTickUnit(DateTickUnitType.HOUR, 1);
			tickUnitsDate.add(unitDate);
			xAxis.setStandardTickUnits(tickUnitsDate);
			xAxis.setTickLabelFont(new Font(
					xAxis.getTickLabelFont().getTypeFace(),
					xAxis.getTickLabelFont().getStyle(), this.getFontSize()));
			xAxis.setTickLabelInsets(new RectangleInsets(1, 1, 1, 1));
			xAxis.setDateFormatOverride(new SimpleDateFormat(_context.getString(R.string.graph_date_format)));

			xAxis.setVerticalTickLabels(true);

			Calendar min = Calendar.getInstance();
			// With no data, the window is anchored on the current time.
			if( latestData == null ) {
				latestData = new Date();
			}
			min.setTime(latestData);
			// For example, a latestData of 18:30 gives a visible range of 12:30 to 19:30.
			min.add(Calendar.HOUR, -6);

			Calendar max = Calendar.getInstance();
			max.setTime(latestData);
			max.add(Calendar.HOUR, 1);

			xAxis.setMaximumDate(max.getTime());
			xAxis.setMinimumDate(min.getTime());
		}catch( Exception e ) {

		}
	}

	/**
	 * Turns the local rows into the first series, named from a string resource, and turns each
	 * account in otherResults into one more series, all in a single collection. Either argument
	 * may be null, and that part is then skipped.
	 */
	protected XYDataset createDataset( EntityCollection selfData,
											TreeMap<String, EntityCollection> otherResults ) {

		Millisecond second = null;

		TimeSeries timeSelf =
			new TimeSeries(_context.getString(R.string.you), Millisecond.class);
		TimeSeriesCollection timeSelfCollection = new TimeSeriesCollection();

		int cntIndex = 0;
		if(selfData!=null) {
			for(Map.Entry<String, Entity> entry : selfData.getRowCollection()) {
				BatteryInfoDao dao = (BatteryInfoDao) entry.getValue();
				Date dt = new Date();
				dt.setTime(dao.getDate());

				Calendar cal = Calendar.getInstance();
				cal.setTime(dt);

				// The Millisecond is built from the local date fields; Date months run 0–11 and
				// its years count from 1900, hence the +1 and the +1900.
				second = new Millisecond(cal.get(Calendar.MILLISECOND), dt.getSeconds(),
						dt.getMinutes(), dt.getHours(),
						dt.getDate(), dt.getMonth()+1, dt.getYear()+1900);
				// The first row sets latestData and each row overwrites firstData, so the two end
				// up holding the first and last rows in collection order.
				if( cntIndex == 0 ) {
					latestData = dt;
				}
				firstData = dt;
				timeSelf.add(second, dao.getLevel());
				++cntIndex;
			}
			timeSelfCollection.addSeries(timeSelf);
		}

		// グラフの結果が空でないとき
		TimeSeries ts = null;
		// When other results are present, latestData and firstData are both reset to the current
		// time, replacing the values taken from selfData.
		if( otherResults != null ) {
			// フレンドのバッテリー情報
			HashMap<String, TimeSeries> timeSeriresList = new HashMap<String, TimeSeries>();
			timeSeriresCollectionList = new HashMap<String, TimeSeriesCollection>();
			latestData = new java.util.Date();
			firstData = new java.util.Date();
			// アカウントごとのデータ
			for(Map.Entry<String, EntityCollection> entry : otherResults.entrySet() ) {
				String userId = entry.getKey();
				ts = null;
				int cnt = 0;
				for( Map.Entry<String, Entity> rowEntry : entry.getValue().getRowCollection() ) {
					BatteryInfoDao result = (BatteryInfoDao) rowEntry.getValue();
					Date dt = new java.util.Date();
					dt.setTime(result.getDate());
					// 最初の行でアカウントの系列を取得、なければ作成する
					if( cnt == 0 ) {
						// An account's series is chosen or created only on its first added row; a
						// new series is named as user name followed by model and locale in
						// parentheses.
						if( timeSeriresList.containsKey(userId) ) {
							ts = timeSeriresList.get(userId);
						} else {
							String name = result.getUserName()+"(" + result.getModel()+"/"+result.getLocaleDisplay()+")";
							ts = new TimeSeries(name);
						}
					}
					// A row whose conversion or add throws is skipped, for example a duplicate
					// timestamp. Because cnt counts only added rows, a failed first row lets the
					// next row choose the series again.
					try {

						Calendar cal = Calendar.getInstance();
						cal.setTime(dt);

						second = new Millisecond(cal.get(Calendar.MILLISECOND), dt.getSeconds(),
								dt.getMinutes(), dt.getHours(),
								dt.getDate(), dt.getMonth()+1, dt.getYear()+1900);
						ts.add(second, result.getLevel());
						++cnt;
					} catch( Exception e ) {
					}
				}
				// Each account's series is registered under its user id and appended after the
				// local series, so the legend lists the local device first.
				timeSeriresList.put(userId, ts);
				timeSelfCollection.addSeries(ts);
			}
		}
		// The result is an empty collection when both inputs are null.
		return timeSelfCollection;
	}
}

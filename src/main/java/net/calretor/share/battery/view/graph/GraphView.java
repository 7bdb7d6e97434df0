package net.calretor.share.battery.view.graph;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Map;

import org.afree.chart.AFreeChart;
import org.afree.chart.ChartTouchEvent;
import org.afree.chart.ChartTouchListener;
import org.afree.chart.plot.XYPlot;
import org.afree.data.xy.XYDataset;

/**
 * Base view of the graphs: draws its chart and, on a touch, moves the crosshair to the nearest
 * item of the first series and tells the chart touch listeners.
 */
public class GraphView extends View {
	AFreeChart _chart = null;
	ArrayList<ChartTouchListener> _touchListeners = new ArrayList<ChartTouchListener>();

	public GraphView(Context context) {
		super(context);
	}

	public void setChart(AFreeChart chart) {
		_chart = chart;
		repaint();
	}

	public AFreeChart getChart() {
		return _chart;
	}

	public void repaint() {
		invalidate();
	}

	/** Font size in px for the chart texts, 10dp at the display density. */
	public int getFontSize() {
		return Math.round(10 * getResources().getDisplayMetrics().density);
	}

	public void addChartTouchListener(ChartTouchListener listener) {
		if (!_touchListeners.contains(listener)) {
			_touchListeners.add(listener);
		}
	}

	/**
	 * The activities build the graph with the application context, so the activity is found
	 * through the parent's context; it becomes a listener when it is a ChartTouchListener.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Context c = getParent() instanceof View ? ((View) getParent()).getContext() : getContext();
		while (!(c instanceof ChartTouchListener) && c instanceof ContextWrapper) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		if (c instanceof ChartTouchListener) {
			addChartTouchListener((ChartTouchListener) c);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (_chart != null) {
			_chart.draw(canvas, new RectF(0, 0, getWidth(), getHeight()));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (_chart == null || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP)) {
			return true;
		}
		XYPlot plot = _chart.getPlot();
		XYDataset d = plot.getDataset(0);
		if (d != null && d.getSeriesCount() > 0 && getWidth() > 0) {
			double[] x = _chart.getDomainRange();
			// The inverse of the chart's x scaling, so the nearest value is the nearest on screen.
			double touched = x[0] + event.getX() / getWidth() * (x[1] - x[0]);
			Map.Entry<Long, Number> nearest = null;
			for (Map.Entry<Long, Number> item : d.getSeries(0).getItems().entrySet()) {
				if (nearest == null || Math.abs(item.getKey() - touched) < Math.abs(nearest.getKey() - touched)) {
					nearest = item;
				}
			}
			if (nearest != null) {
				plot.setDomainCrosshairValue(nearest.getKey());
				plot.setRangeCrosshairValue(nearest.getValue().doubleValue());
			}
		}
		for (ChartTouchListener listener : new ArrayList<ChartTouchListener>(_touchListeners)) {
			listener.chartTouched(new ChartTouchEvent(_chart));
		}
		repaint();
		return true;
	}
}

/*
 * Shows recorded per-app CPU usage as a chart, with a resizable panel of per-app check boxes under
 * it, on top of the battery screen base class. loadListData reads the app group and its selection
 * state while _select_app is null, then loads the data set into _currentResult. initGraph builds
 * the chart from that result and rebuilds the check-box rows. _selected_apps_boolean is shared
 * state: each check box writes its own slot, the chart reads the whole array to choose visible
 * series, and _select_app is rebuilt from it. An OK result from the filter screen clears
 * _select_app, and a key press saves the selection.
 */
package net.calretor.share.battery.view.monitor;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;

import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.framework.view.DialogUtil;
import net.calretor.share.battery.R;
import net.calretor.share.battery.dao.MonitorDao;
import net.calretor.share.battery.model.MonitorModel;
import net.calretor.share.battery.view.FilterDataActivity;
import net.calretor.share.battery.view.graph.GraphViewMonitor;
import net.calretor.share.battery.view.offline.BatteryActivity;

import org.afree.chart.ChartTouchListener;

/**
 * CPU 使用状況表示.
 * 
 */
public class MonitorActivity extends BatteryActivity implements
        OnItemClickListener,ChartTouchListener , OnClickListener {
	
	//CPU全て選択クリアボタン
	Button _mbtnFooterCpuAllSelect,_mbtnFooterCpuAllClear;

	/** アプリ名の配列. */
	String[] _monitor_all_app_label = null;

	/** アプリの情報. */
	ArrayList<MonitorDao> _targetMonitorApp = null;

	/** 別画面で選択されたアプリのコレクション. */
	ArrayList<MonitorDao> _select_app = null;

	/** View で選択されたアプリ位置の配列. */
	boolean[] _selected_apps_boolean = null;

	/** Model. */
	MonitorModel _modelMonitor = null;

	/** ダイナミック追加用のリニアレイアウト */
	LinearLayout _llMonitorItemList = null;

	/** アプリ一覧のレイアウト. */
	LinearLayout _llMonitorItem = null;

	/** アプリごとのグラフ */
	GraphViewMonitor graphMotion = null;

	/** 上下幅変化される時に、最初の表示位置を取得 */
	float listSizefirstTouchY = 0;
	/**
	 * Running height of the app panel during a header drag; it is seeded from the panel's layout
	 * height on touch down and adjusted on each move event.
	 */
	int listSizefirstTouchHeight = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// CPUのログ取得が設定されていなければ通知する
				final boolean isCorrectCpu = PreferenceManager.getDefaultSharedPreferences(this)
						.getBoolean(getString(R.string.ids_correct_log_item_cpu),
								false);
				// When CPU logging is off, only a toast is shown; the rest of onCreate still runs
				// and the screen opens.
				if(!isCorrectCpu){
					DialogUtil.showToast(this, Gravity.CENTER, getString(R.string.set_a_cpu));
				}

		// CPUボタン消す
		_btnFooterCpu.setVisibility(View.GONE);
		
		
		// The select-all and clear buttons come from the inherited layout and are routed to
		// onClick, which sets the check box in every row.
		_mbtnFooterCpuAllSelect = (Button)findViewById(R.id.btnCpuAllSelect);
		_mbtnFooterCpuAllSelect.setOnClickListener(this);
		_mbtnFooterCpuAllSelect.setVisibility(View.VISIBLE);
		_mbtnFooterCpuAllClear = (Button)findViewById(R.id.btnCpuAllClear);
		_mbtnFooterCpuAllClear.setOnClickListener(this);
		_mbtnFooterCpuAllClear.setVisibility(View.VISIBLE);
		
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// super runs first, so the menu it builds is complete before the CPU item is removed.
		menu.removeItem(MENU_ID_CPU);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;
		switch (item.getItemId())
		{
		// The battery item closes this screen instead of going to the base handler.
		case MENU_ID_BATTERY:
			this.finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	protected void loadViews() {
		super.loadViews();
		// _rlGraph is the container that initGraph places the chart into, at child index 0.
		_rlGraph = (RelativeLayout) findViewById(R.id.rlGraph);

		_llMonitorItem = (LinearLayout) findViewById(R.id.llMonitorItem);
		_llMonitorItemList = (LinearLayout) findViewById(R.id.llMonitorItemList);

		// CPUのフッターボタン
		_btnFooterCpu.setEnabled(false);
		
	}

	/**
	 * フッター ボタンのクリック イベント.
	 * 
	 * @param v　フッター ボタン
	 * 
	 */
	@Override
	public void onFooterClick(View v) {
		// Axis settings is matched by id, while the graph and list buttons are matched by
		// reference; both of those buttons close this screen.
		if (v.getId() == _btnFooterGraphAxisSetting.getId()) {
			showEditAxisConfig();

		} else if (v == _btnFooterGraphView || v == _btnFooterListView) {
			finish();
		} else {
			super.onFooterClick(v);
		}

	}

	/**
	 * フィルタ設定画面に遷移する.
	 * 
	 */
	@Override
	protected void showFilter() {

		final Intent intent = new Intent(this, FilterDataActivity.class);
		// Passes the value Monitor under the MODE key; an OK result comes back through
		// onActivityResult, which clears the selection.
		intent.putExtra("MODE", "Monitor");
		startActivityForResult(intent, REQUEST_OPEN_FILTER_DATA);
	}

	/**
	 * アプリ一覧のグラフを表示する.
	 * 
	 */
	@Override
	protected void initGraph() {
		// Nothing is built until loadListData has produced a result; while it is null, the chart
		// and the app panel are left as they are.
		if (_currentResult != null) {
			// 保存されたサイズを反映する
			final int savedHeight = PreferenceManager.getDefaultSharedPreferences(this)
					.getInt(
							getString(R.string.ids_correct_log_layout_height),
							_llMonitorItem.getLayoutParams().height);
			_llMonitorItem.getLayoutParams().height = savedHeight;
			_llMonitorItem.invalidate();
			
			//グラフのタイプ
			final int chartTYpe = Integer.valueOf( PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.ids_correct_log_item_chart_type), String.valueOf(GraphViewMonitor.GEAPH_TYPE_LINE)) );

			//デフォルトのアプリグラフ表示
			graphMotion = new GraphViewMonitor(
					getApplicationContext(),
					_currentResult,
					_targetMonitorApp ,
					chartTYpe
					);


			// グラフ描画する
			graphMotion.setVisibleAxis(_selected_apps_boolean);


			// The chart type comes from a string preference, parsed to an int with the line type
			// as default; the chart spans from the top of _rlGraph down to the app panel, centred
			// horizontally.
			final LayoutParams layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);

			layoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			layoutParam.addRule(RelativeLayout.ABOVE, R.id.llMonitorItem);
			layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

			graphMotion.setLayoutParams(layoutParam);

			// With more than one child, the view at index 0 (where an earlier call put its chart)
			// is removed before the new chart takes that index; with one child or none, nothing is
			// removed.
			if (_rlGraph.getChildCount() > 1) {
				_rlGraph.removeViews(0, 1);
			}
			_rlGraph.addView(graphMotion, 0);

			_rlGraph.setVisibility(View.VISIBLE);



			// The check-box rows are built after the chart because each row's background takes its
			// series colour from graphMotion.
			_llMonitorItem.setVisibility(View.VISIBLE);

			// アプリごとのチェックボックスを作成
			loadMonitorItemView(_targetMonitorApp, _selected_apps_boolean);



			// 詳細一覧を非表示
			_llDragList.setVisibility(View.GONE);
		}
	}



	@Override
	protected void onResume() {
		super.onResume();
		// Everything is reloaded through init only when _app reports isRefresh.
		if (_app != null && _app.isRefresh()) {
			init();
		}

	}

	/**
	 * アプリ一覧とデータの読み込む.
	 * 
	 */
	@Override
	protected boolean loadListData() throws Exception {
		// Returns true on the first load or when the row count differs from the previous result;
		// it also returns false early when the app group cannot be read, leaving _currentResult
		// unchanged.
		boolean isLoad = false;

		// データ取得に
		final MonitorModel modelMonitor = new MonitorModel(
				this.getApplicationContext());

		// アプリ一覧作成する
		if (_select_app == null) {
			// The app list, its labels and the selection array are built only while _select_app is
			// null, which is on the first load and after a filter result; later loads reuse them.
			_modelMonitor = new MonitorModel(getApplicationContext());

			// グループに含まれたアプリ一覧を取得
			_targetMonitorApp = _modelMonitor.getAppGroup(_app.getAttribute());

			if (_targetMonitorApp == null) {
				return isLoad;
			}

			_monitor_all_app_label = _modelMonitor.getAppGroupName(_targetMonitorApp);




			// グラフの表示種別
			_graphShowType = GRAPH_SHOW_TYPE_MAX;

			// アプリによる実行グラフのボタン
			if (_monitor_all_app_label == null
					|| _monitor_all_app_label.length == 0) {
				_btnHeaderFilter.setEnabled(false);
				_btnFooterGraphAxisSetting.setEnabled(false);
			} else {
				_btnHeaderFilter.setEnabled(true);
				_btnFooterGraphAxisSetting.setEnabled(true);
			}

			// アプリの選択状態
			_select_app = ((ArrayList<MonitorDao>) _targetMonitorApp.clone());

			// アプリの選択状態を記録する配列
			_selected_apps_boolean = new boolean[_monitor_all_app_label.length];

			// アプリの選択状態を変更する
			_selected_apps_boolean = _modelMonitor.loadSelectedApp(
					_targetMonitorApp, _app.getAttribute(),
					_selected_apps_boolean, _select_app);

		}


        EntityCollection currentResult ;
        //アプリ指定
        if (_select_app.size() > 0) {
            // The query always covers the whole group, not only the checked apps; the selection
            // only decides between querying and an empty collection, and per-app visibility is
            // applied later from the boolean array.
            currentResult = modelMonitor.select(_app.getAttribute(), _targetMonitorApp);
        } else {
            currentResult = new EntityCollection();
        }


		// The fresh result always replaces the old one, also with the same row count; a reload is
		// reported only when the row count changes.
		if (_currentResult == null || _currentResult.count() != currentResult.count()) {
			isLoad = true;

		}
		_currentResult = currentResult;

		return isLoad;
	}



	/**
	 * アプリごとのチェックボックス作成する.
	 * 
	 * @param monitorItemList アプリ一覧
	 * @param selectedapp 選択されたアプリ
	 *            
	 */
	private void loadMonitorItemView(
			final ArrayList<MonitorDao> monitorItemList,
			final boolean[] selectedapp) {
		// アプリリストをクリア
		_llMonitorItemList.removeAllViews();

		// index_cb moves in step with monitorItemList, so the n-th row's check box carries tag n
		// and reads slot n of selectedapp; selectedapp must be at least as long as the list.
		int index_cb = 0;
		for (final MonitorDao dao : monitorItemList) {

			RelativeLayout ll = new RelativeLayout(this);
			final LayoutParams paramsll =  new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			ll.setLayoutParams(paramsll);
			
			
			// The row background uses the chart's series colour for the same index, so graphMotion
			// must exist before this method runs.
			final int bg = graphMotion.getSeiesColor(index_cb);
			ll.setBackgroundColor(bg);
			ll.setClickable(true);
			ll.setLongClickable(true);

			final CheckBox cb = new CheckBox(this);
			final LayoutParams params = new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			
			
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			params.leftMargin = 5;
			cb.setPadding(30, 4, 2, 0);
			cb.setLayoutParams(params);

			cb.setTextSize(16);
			cb.setSingleLine(true);
			cb.setEllipsize(TruncateAt.END);

			cb.setText("   " + dao.getDisplayName());
			cb.setFocusable(false);

			cb.setTextColor(Color.BLACK);

			cb.setButtonDrawable(R.drawable.checkmark_button);
			cb.setTag(index_cb);
			if (selectedapp[index_cb]) {
				cb.setChecked(true);
			}
			

			ll.addView(cb);
			
			// Summary text built from getCpu and the AVG_CPU and USE_COUNT values, for example
			// (max:40%,avg:12%,count:7); it is also appended to the dialog title on a long press.
			final String appLabel = "(max:" + dao.getCpu()
					+ "%,avg:" + dao.getValue("AVG_CPU") + "%,count:"
					+ dao.getValue("USE_COUNT") + ")";
			
			final TextView tv = new TextView(this);
			final LayoutParams paramstv = new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			paramstv.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			paramstv.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			paramstv.setMargins(0,0,0,0);
			tv.setLayoutParams(paramstv);
			tv.setPadding(0,0,0,0);
			tv.setTextColor(Color.parseColor("#111111"));
			tv.setTextSize(12f);

			tv.setText(appLabel);
			tv.setSingleLine(true);
			tv.setEllipsize(TruncateAt.END);
			
			ll.addView(tv);
			
			_llMonitorItemList.addView(ll);
			
			//選択させる
			ll.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// A tap anywhere in the row toggles the check box through performClick, which
					// fires the checked-change listener below.
					cb.performClick();

				}
			});
			
			//詳細ダイアログを表示させる
			ll.setOnLongClickListener(new View.OnLongClickListener() {

				public boolean onLongClick(View v) {
					// A long press on the row is forwarded to the check box's long-click handler;
					// returning false leaves the event unconsumed.
					cb.performLongClick();
					return false;
				}
			});

			// チェックボックスのチェック変更時のイベントを追加.
			cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The tag selects the slot to update. The selected list is then rebuilt from
					// the whole array in list order: for a three-app group with slots true, false,
					// true, it holds apps 0 and 2.
					_selected_apps_boolean[(Integer) buttonView.getTag()] = isChecked;

					// 選択されたアプリ一覧を作り直す
					final ArrayList<MonitorDao> selectApp = new ArrayList<MonitorDao>();
					_select_app = new ArrayList<MonitorDao>();
					
					int index = 0;
					for (final boolean isSelceted : _selected_apps_boolean) {
						if (isSelceted) {
							selectApp.add(_targetMonitorApp.get(index));
						}
						index++;
					}
					// 更新する
					_select_app = selectApp;

					// A failure while redrawing is printed and ignored, so the new selection is
					// kept even if the chart was not updated.
					try {
						graphMotion.setVisibleAxis(_selected_apps_boolean);

					} catch (Exception e) {
						e.printStackTrace();

					}

				}
			});

			// アプリの詳細表示する
			cb.setOnLongClickListener(new View.OnLongClickListener() {

				public boolean onLongClick(final View v) {
					// The tag indexes _targetMonitorApp, the same list the rows were built from.
					final int index = (Integer) v.getTag();
					final MonitorDao dao = _targetMonitorApp.get(index);

					DialogUtil.showSelectDialog(v.getContext(),dao.getDisplayName()
							+ appLabel, R.array.monitor_item_select_items,
							R.string.cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									// Choice 0 opens the app's detail screen and choice 1 ends its
									// process; any other value does nothing here.
									final MonitorModel model = new MonitorModel(
											v.getContext());
									// アプリの設定画面を展開する
									if (which == 0) {
										model.startApplicationDetail(dao);
									} else if (which == 1) {
										// アプリのプロセスを終了する
										model.killProcess(dao);
									}
								}
							});

					return false;

				}

			});

			index_cb++;
		}
	}

	/**
	 * リストを表示する.
	 * 
	 */
	@Override
	protected void initAdapter() {

		// The empty view and the list with its header are toggled in opposite directions, so only
		// one of them is shown; no rows shows the no-CPU-data text.
		if (_currentResult == null || _currentResult.count() == 0) {
			_lv.setVisibility(View.GONE);
			_llListHeader.setVisibility(View.GONE);
			this.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			final TextView tv = (TextView)findViewById(R.id.lblNodata);
			tv.setText(R.string.no_empty_cpu);
			
		} else {
			_llListHeader.setVisibility(View.VISIBLE);
			_lv.setVisibility(View.VISIBLE);
			this.findViewById(android.R.id.empty).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// An OK from the filter screen drops the selection, so the next loadListData rebuilds the
		// group, labels and selection array; super runs afterwards in every case.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_OPEN_FILTER_DATA) {
				_select_app = null;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {

		// The chart, graph container and list are cleared and nulled before the base class tears
		// down.
		if (graphMotion != null) {
			graphMotion.destroyDrawingCache();
			graphMotion.removeCallbacks(null);
			graphMotion = null;
		}

		if (_rlGraph != null) {
			_rlGraph.destroyDrawingCache();
			_rlGraph.removeAllViews();
			_rlGraph.removeAllViewsInLayout();
			_rlGraph.removeCallbacks(null);
			_rlGraph = null;
		}

		if (_lv != null) {
			_lv.destroyDrawingCache();
			_lv.removeCallbacks(null);
			_lv = null;
		}

		super.onDestroy();
	}

	/**
	 * 各イベント追加.
	 * 
	 */
	@Override
	protected void initListener() {

		super.initListener();


		final LinearLayout llMonitorTitle = (LinearLayout) findViewById(R.id.llMonitorHeader);

		// Dragging the header resizes the app panel: touch down records the starting height, each
		// move changes it, and up, cancel or outside saves it.
		llMonitorTitle.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(final View v, final MotionEvent event) {
				final int action = event.getAction();
				switch (action) {
				case (MotionEvent.ACTION_DOWN):
				case (MotionEvent.ACTION_POINTER_DOWN):
					listSizefirstTouchY = event.getX();
					// The panel's current height is copied into the running field that each move
					// event then adjusts.
					listSizefirstTouchHeight = _llMonitorItem.getLayoutParams().height;
					
					break;

				case (MotionEvent.ACTION_UP):
				case (MotionEvent.ACTION_CANCEL):
				case (MotionEvent.ACTION_OUTSIDE):
				case (MotionEvent.ACTION_POINTER_UP):
					// The chart hidden during the drag is shown again, and the final height is
					// stored for initGraph to restore; a failure while saving is ignored.
					graphMotion.setVisibility(View.VISIBLE);
					// 変更されたサイズを格納
					final SharedPreferences.Editor mpreferences = PreferenceManager
							.getDefaultSharedPreferences(MonitorActivity.this)
							.edit();
					try {
						final int height = _llMonitorItem.getLayoutParams().height;
						mpreferences.putInt(
								getString(R.string.ids_correct_log_layout_height),
								height);
						mpreferences.commit();

					} catch (final Exception e0) {

					}

					break;

				case (MotionEvent.ACTION_MOVE):
					// The panel follows only after the finger has been down for 100 ms.
					if (event.getEventTime() - event.getDownTime() >= 100) {
						graphMotion.setVisibility(View.INVISIBLE);
						final float topLocate = event.getY();
						// Each move adds the header's height and its top and bottom padding, minus
						// the touch y (relative to the header). For a 40 px header with no
						// padding, y = -20 grows the panel by 60 and y = 60 shrinks it by 20; any
						// result under 1 becomes 50.
						listSizefirstTouchHeight +=
								topLocate * -1 + _llListHeader.getHeight() + _llListHeader.getPaddingTop() + _llListHeader.getPaddingBottom();
						if (listSizefirstTouchHeight < 1) {
							
							listSizefirstTouchHeight = 50;
							
						}
						final LayoutParams lay = (LayoutParams) _llMonitorItem
								.getLayoutParams();

						lay.width = LayoutParams.MATCH_PARENT;
						lay.height = listSizefirstTouchHeight;
						_llMonitorItem.setLayoutParams(lay);
						_llMonitorItem.invalidate();
						_graphShowType = GRAPH_SHOW_TYPE_MAX;
					} else {
						// Moves within the first 100 ms return false, leaving the event
						// unconsumed.
						return false;
					}

					break;
				default:

				}
				// All other actions reach this line and return true, consuming the event.
				return true;
			}
		});

	}

	/**
	 * 選択されたアプリを保存する.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Any key, not only back, saves the current selection before the base class handles it;
		// nothing is saved before the first load has created _modelMonitor.
		if (_modelMonitor != null) {
			try {
				_modelMonitor.saveSelectedApp(_app.getAttribute(),
						_select_app);
			} catch (Exception e) {
				e.printStackTrace();

			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(final View v) {
		
		// Select-all and clear set every row's check box, and each state change fires that row's
		// listener, so the array, list and chart follow; super.onClick runs for every click, these
		// two buttons included.
		if(v == _mbtnFooterCpuAllSelect){
			selectAllCpuItems();
			
		}else if(v==_mbtnFooterCpuAllClear){
			clearAllCpuItems();
			
		}
		
		super.onClick(v);
	}

	private void clearAllCpuItems() {
		setCpuItemsCheckState(false);

	}


	private void setCpuItemsCheckState(final boolean isChecked) {
		
		// Walks each row and sets every CheckBox that is a direct child of it; children that are
		// not ViewGroups are skipped, and setChecked fires the listener only when the state
		// actually changes.
		final int max = _llMonitorItemList.getChildCount();
		for(int i = 0; i < max; i++){
			final View v = _llMonitorItemList.getChildAt(i);
			if(v instanceof ViewGroup){
				final ViewGroup row = (ViewGroup)v;
				
				final int maxchild = row.getChildCount();
				
				for (int j = 0; j < maxchild; j++) {
					final View child = row.getChildAt(j);
					if(child instanceof CheckBox){
						final CheckBox cb = (CheckBox)child;
						cb.setChecked(isChecked);
					}
				}
				
			}
		}
	}


	private void selectAllCpuItems() {
		setCpuItemsCheckState(true);
		
	}	
}

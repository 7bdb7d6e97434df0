/*
 * Lists other users' battery data requested through the controller and lets the user either open
 * one user's detail screen or, in checkmark mode, tick several users and compare them on one
 * chart. Row taps go to onItemClick, which in normal mode hands the tapped row to the application
 * object and starts BatteryOnlineDetailActivity, and in checkmark mode toggles the row's checkbox.
 * The list adapter records each ticked user in the application object and sets _isSelectChange.
 * changeGraphView in chart mode then fetches those users' rows in the background through
 * loadGraphData, groups them by user id, and builds a GraphViewOnline in initGraph on the UI
 * thread. The selection lives in the application object rather than in this activity, and
 * onDestroy clears it.
 */
package net.calretor.share.battery.view.online;

import android.accounts.NetworkErrorException;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import net.calretor.framework.app.data.entity.Entity;
import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.framework.util.AsyncListener;
import net.calretor.framework.util.AsyncUtil;
import net.calretor.share.battery.R;
import net.calretor.share.battery.dao.AttributeDao;
import net.calretor.share.battery.dao.BatteryInfoDao;
import net.calretor.share.battery.model.RequestBatteryInfo;
import net.calretor.share.battery.view.FilterDataActivity;
import net.calretor.share.battery.view.graph.GraphViewOnline;
import net.calretor.share.battery.view.offline.BatteryActivity;

public class BatteryOnlineActivity extends BatteryActivity implements  android.view.View.OnClickListener{
	/**
	 * True when the graph selection has changed since the graph was last built, so chart mode must
	 * fetch again. The adapter sets it on every checkbox change and onPostExecute clears it once the
	 * data came back.
	 */
	boolean _isSelectChange = true;
	/**
	 * Rows of the last chart fetch keyed by user id, with the TreeMap keeping the keys in string
	 * order. It stays null when nothing was fetched or the request failed, and initGraph hands it
	 * to the graph as it is.
	 */
	TreeMap<String,EntityCollection> _graphData = null;
	GraphViewOnline _graphOnlineView = null;
	/**
	 * Values for _checkType. In CHECK_MARK_OFF a row tap opens the detail screen; in CHECK_MARK_ON
	 * it toggles the row's checkbox. The adapter reads this field to slide the checkboxes in or
	 * out.
	 */
	public static final int CHECK_MARK_OFF = 0;
	public static final int CHECK_MARK_ON = 1;
	
	public int _checkType = CHECK_MARK_OFF;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout has to be set before loadViews looks views up, and loadViews runs before
		// initListener attaches the row click listener to the list.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.battery_history);
		loadViews();
		initListener();
	}
    @Override
	protected void loadViews() {
    	super.loadViews();
    	// The layout holds both headers; this screen uses the online one and hides the offline
    	// one.
    	_llListHeader = (LinearLayout)findViewById(R.id.listHeaderOnline);
    	findViewById(R.id.listHeaderOffline).setVisibility(View.GONE);
    	_btnFooterOnline.setBackgroundResource(R.drawable.page_header_btn_online_on);
    	
    	_btnFooterGraphView.setVisibility(View.VISIBLE);
    	// The compare button starts disabled; the adapter enables it only once more than one user
    	// is ticked.
    	_btnFooterGraphView.setEnabled(false);
    	_btnFooterCpu.setVisibility(View.GONE);
    	_btnFooterGraphView.setText(R.string.compare);
    	_btnFooterListView.setVisibility(View.GONE);
    	 _btnCheckmark.setVisibility(View.VISIBLE);
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Drops the battery, CPU and menu-open items from the menu that super builds; they are not
        // offered on this screen.
        menu.removeItem(MENU_ID_BATTERY);
        menu.removeItem(MENU_ID_CPU);
        menu.removeItem(MENU_ID_MENU_OPEN);
        return true;
    }
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (_checkType == CHECK_MARK_OFF) { //通常
			// Normal mode: the tapped row is passed through the application object, where the
			// detail screen reads it back with getOnlineUserDao in its initAdapter.
			BatteryInfoDao dao = (BatteryInfoDao)parent.getAdapter().getItem(position);
	       	Intent intent = new Intent(this, BatteryOnlineDetailActivity.class);
	        _app.setRequestUserID(dao.getUserId()); 
	        _app.setOnlineUserDao(dao);
	        startActivity(intent);
		} else {
			 // Checkmark mode: changing the box fires the adapter's change listener, which adds
			 // the user to or removes them from the graph selection. A row without the checkbox is
			 // left alone.
			 CheckBox checkbox = (CheckBox) v.findViewById(R.id.cbCheckMark);
			 if (checkbox != null) {
				 if (checkbox.isChecked()) {
					 checkbox.setChecked(false);
				 } else {
					 checkbox.setChecked(true);
				 }
			 }
		}
	}
	@Override
	protected void initListener() {
		super.initListener();
		_lv.setOnItemClickListener(this);
	}
	/**
	 * グラフデータ取得.
	 * <br>
	 */
	private void loadGraphData() {
		// The filter user ids are swapped for the selected graph users only for this request; the
		// saved value is put back once the request returns or fails.
		String saveUsers = _app.getAttribute().getFilterUserIds();
		_app.getAttribute().setFilterUserIds(_app.getOnlineSelectGraphUsers());
		RequestBatteryInfo request = new RequestBatteryInfo(getApplicationContext());
		EntityCollection userData = null;
		// Runs on the background thread of changeGraphView's async task. Network and IO errors are
		// only printed and leave userData null, so _graphData becomes null and the online user set
		// in the application object is not updated.
		try {
			userData = request.getListByUserId(_app.getAttribute(),_app.getUserDao());
		} catch (NetworkErrorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			_app.getAttribute().setFilterUserIds(saveUsers);
		}
		_graphData = buildGraphDataByUserID(userData);
		if (_graphData != null) {
			// The user ids that came back, in TreeMap order, are stored in the application object.
			_app.setOnlineUsers(_graphData.keySet());
		}
	}
	/**
	 * マップに改良.
	 * <br>
	 * @param userData データセット
	 * @return ユーザIDごとのマップ
	 */
    private TreeMap<String, EntityCollection> buildGraphDataByUserID(
			EntityCollection userData) {
		// Groups rows by user id, keeping each user's rows in the order the collection yields
		// them. Null input gives null, and an empty collection gives an empty map. Example: rows
		// r1 (user A), r2 (B) and r3 (A) give {A: [r1, r3], B: [r2]}.
		TreeMap<String, EntityCollection> resultByUserID = null;
	    	EntityCollection rows;
	    	BatteryInfoDao dao;
			if (userData == null) {
				return resultByUserID;
			} else {
				resultByUserID = new TreeMap<String, EntityCollection>();
				for (Map.Entry<String, Entity> entry : userData.getRowCollection()) {
					dao = (BatteryInfoDao)entry.getValue();
					String userId = dao.getUserId();
					if (resultByUserID.containsKey(userId)) {
						rows = resultByUserID.get(userId);
					} else {
						rows = new EntityCollection();
					}
					rows.add(dao);
					resultByUserID.put(userId , rows);
				}
			}
			return resultByUserID;
		}
    /**
     * オンライン用フィルタで検索
     */
    @Override
    protected void showFilter() {
		// The filter screen's result comes back to this activity under REQUEST_OPEN_FILTER_DATA.
		Intent intent = new Intent(this, FilterDataActivity.class);
		intent.putExtra("MODE","Online");
		startActivityForResult(intent,
				REQUEST_OPEN_FILTER_DATA);
	}

    	/**
    	 * 電池情報取得.
    	 * <br>
    	 */
    @Override
	protected boolean loadListData() throws NetworkErrorException, IOException {
		boolean isRequested = false;
		try {
			// Replaces the list data with the user group the controller returns for the current
			// filter attributes. Network and IO errors pass on to the caller unchanged.
			_currentResult = _controller.requestBatteryUserGroup(_app.getAttribute(), _app.getUserDao());
        } catch (NetworkErrorException e) {
			throw e;
        } catch (IOException e) {
			throw e;
		} 
		return isRequested;
	}
    @Override
    	public void onDestroy() {
    	// Releases the graph view, the graph container and the list before super.onDestroy runs.
    	if(_graphOnlineView!=null){
    		_graphOnlineView.destroyDrawingCache();
    		_graphOnlineView.removeCallbacks(null);
    		_graphOnlineView= null;
    	}
    	if (_rlGraph != null) {
    		_rlGraph.destroyDrawingCache();
    		_rlGraph.removeAllViews();
    		_rlGraph.removeAllViewsInLayout();
    		_rlGraph.removeCallbacks(null);
    		_rlGraph = null;
    	}
    	if(_lv!=null){
    		_lv.destroyDrawingCache();
    		_lv.removeCallbacks(null);
    		_lv = null;
    	}
    	
    	// Clearing the selection in the application object keeps ticked users from carrying over
    	// to the next time this screen opens.
    	if (_app != null) {
    		_app.clearOnlineSelectGraphUsers();
    	}
    	if (_graphData != null) {
    		_graphData.clear();
    		_graphData = null;
    	}
    	super.onDestroy();
    }
    /**
	 * チャート初期化.
	 * <br>
	 */
	@Override
	protected void initGraph() {
		// No graph is built unless at least one user is selected.
		if (_app.getOnlineSelectGraphUsers() == null 
				|| _app.getOnlineSelectGraphUsers().size() < 1) {
			return;
		}
		//期間の設定
		EntityCollection selfData = _controller.selectDayRange(_app.getAttribute());
		// The controller's day range for the current attributes goes to the graph together with
		// the per-user rows.
		_graphOnlineView = new GraphViewOnline(getApplicationContext(),
				selfData,_graphData,_app.getAttribute());
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		_graphOnlineView.setLayoutParams(layoutParam);
		// The graph always goes in at index 0. When the container holds more than one child, the
		// child at index 0 (the graph a previous call left there) is removed first. With a single
		// child nothing is removed.
		if (_rlGraph.getChildCount()>1) {
			_rlGraph.removeViews(0, 1);
		}
		_rlGraph.addView(_graphOnlineView,0);
	}
    	/**
    	 * ListAdapterを呼び出す.
    	 * <br>
    	 */
    @Override
	protected void initAdapter() {
		BatteryOnlineListAdapter adapter = new BatteryOnlineListAdapter(getApplicationContext(),
				_currentResult, R.layout.battery_online_row,this);
		
		_lv.setFastScrollEnabled(true);
        _lv.setVisibility(View.VISIBLE);
        _lv.setScrollingCacheEnabled(false);
        _lv.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        LinearLayout llEmty = (LinearLayout) findViewById(android.R.id.empty);
        // With no rows, the list and its header are hidden and the empty view shows the online
        // no-data text; otherwise the header and list are shown.
        if (_currentResult == null || _currentResult.count() == 0) {
			_lv.setVisibility(View.GONE);
			_llListHeader.setVisibility(View.GONE);
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.lblNodata)).setText(R.string.empty_online);
			llEmty.setVisibility(View.VISIBLE);
		} else {
			_llListHeader.setVisibility(View.VISIBLE);
			_lv.setVisibility(View.VISIBLE);
			llEmty.setVisibility(View.GONE);
        }
        TextView lblTitle = (TextView)findViewById(R.id.lblTitle);
        // The title is set only when there are rows. It shows the filter locale and model through
        // the user_list_title format, and tapping it opens the online filter.
        if (_currentResult == null || _currentResult.count() == 0) {
        	//表記なし
        } else {
        	AttributeDao attr = _app.getAttribute();
        	
        	lblTitle.setText(String.format(
        			getString(R.string.user_list_title),
        			attr.getFilterLocale(),
        			attr.getFilterModel()));
        	lblTitle.setClickable(true);
        	lblTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFilter();
				}
        		
        	});
        }
        // The footer stays hidden here; the adapter shows it once more than one user is ticked.
        _llFooter.setVisibility(View.GONE);
	}
    /**
     * ヘッダメニューの変更
     */
    @Override
    protected void changeGraphView() {
    	_btnFooterGraphAxisSetting = null;
    	super.changeGraphView();
    	_btnFooterListView.setVisibility(View.GONE);
    	//チャートモード
    	if (_graphShowType == GRAPH_SHOW_TYPE_MAX) {
    		// Chart mode fetches again only when _isSelectChange is set; otherwise the graph built
    		// last time stays. doInBackground runs loadGraphData off the UI thread and always
    		// reports true, and onPostExecute then builds the graph on the UI thread.
    		if (_isSelectChange) {
    			AsyncListener listener = new AsyncListener() {
					@Override
					public boolean doInBackground() {
						boolean result = true;
						try {
							loadGraphData();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return result;
					}
		
					@Override
					public void onPostExecute(Boolean result) {
						initGraph();
						_llFooter.setVisibility(View.GONE);
						// After a failed request the next chart view fetches again.
						_isSelectChange = _graphData == null;
					}
				};
		
				AsyncUtil async = new AsyncUtil(this,listener,
					R.id.loading,R.layout.processing,R.drawable.status_back);
	    		async.run();
    		}
    		// The filter and checkmark buttons are hidden while the chart shows and come back in
    		// list mode.
    		_btnHeaderFilter.setVisibility(View.GONE);
    		_btnCheckmark.setVisibility(View.GONE);
    	} else {
    		//リストモード
    		_btnHeaderFilter.setVisibility(View.VISIBLE);
    		_btnCheckmark.setVisibility(View.VISIBLE);
    	}
    }

   @Override
   public void onFooterClick(View view) {
	   // The online button finishes this screen and the checkmark button toggles selection mode;
	   // any other button goes to the superclass.
	   if (view == _btnFooterOnline) {
		   finish();
	   } else if (view == _btnCheckmark) { //チェックMARK
		   changeCheckMark();
	   } else {
		   super.onFooterClick(view);
	   }
   }
   private void changeCheckMark() {
	   if (_checkType == CHECK_MARK_OFF) { //チェックMARK切替
		   _checkType = CHECK_MARK_ON;
		   _btnCheckmark.setBackgroundResource(R.drawable.page_header_btn_checkmark_on);
		   findViewById(R.id.lblSelect).setVisibility(View.VISIBLE);
	   } else {
		   _checkType = CHECK_MARK_OFF;
		   _btnCheckmark.setBackgroundResource(R.drawable.page_header_btn_checkmark_off); 
		   findViewById(R.id.lblSelect).setVisibility(View.GONE);
	   }
	   // invalidateViews redraws every row, so the adapter's getView runs again and animates each
	   // checkbox in or out for the new mode.
	   _lv.invalidateViews();
   }
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
	   // In chart mode, Back does not go to the superclass. Instead the footer is shown again,
	   // changeGraphView is called and false is returned.
	   if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
			   && _graphShowType == GRAPH_SHOW_TYPE_MAX) {
		   	_llFooter.setVisibility(View.VISIBLE);
			changeGraphView();
			return false;
	   } else {
			return super.onKeyDown(keyCode, event);
	   }
   }

}

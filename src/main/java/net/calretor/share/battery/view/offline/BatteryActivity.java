/*
 * Shows recorded battery history on one screen as a list or as a full-screen graph, switching
 * between the two modes. onCreate starts the monitoring service if it is not running and loads the
 * stored attributes into the application object. It then binds the views, and init queries rows in
 * the background and builds the list adapter and chart once the query is done. _currentResult
 * holds the rows that the list, the chart and the detail screen all read, and _graphShowType
 * records which mode is active. Footer buttons, menu items, chart touches and dialog results all
 * route back into these same reload and toggle methods.
 */
package net.calretor.share.battery.view.offline;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.framework.io.LogWriter;
import net.calretor.framework.system.Manager;
import net.calretor.framework.util.AsyncListener;
import net.calretor.framework.util.AsyncUtil;
import net.calretor.framework.util.DeviceUtil;
import net.calretor.framework.view.DialogUtil;
import net.calretor.share.battery.BatteryApplication;
import net.calretor.share.battery.R;
import net.calretor.share.battery.controller.BatteryController;
import net.calretor.share.battery.dao.AttributeDao;
import net.calretor.share.battery.dao.BatteryInfoDao;
import net.calretor.share.battery.model.BatteryModel;
import net.calretor.share.battery.model.UserModel;
import net.calretor.share.battery.service.ReceiveManageService;
import net.calretor.share.battery.view.BatteryActivityBase;
import net.calretor.share.battery.view.BatteryHorizontalScrollView;
import net.calretor.share.battery.view.FilterDataActivity;
import net.calretor.share.battery.view.graph.GraphViewOffline;
import net.calretor.share.battery.view.monitor.MonitorActivity;

import org.afree.chart.ChartRenderingInfo;
import org.afree.chart.ChartTouchEvent;
import org.afree.chart.ChartTouchListener;
import org.afree.chart.plot.XYPlot;

/**
 * Battery history screen: handles list row taps and chart crosshair touches itself, and relies on
 * the base class for _app, _controller, REQUEST_SETTING and the MENU_ID constants.
 */
public class BatteryActivity extends BatteryActivityBase implements
        AdapterView.OnItemClickListener, ChartTouchListener {

    /**
     * Display modes used by changeGraphView: MIN (0) is the list layout and MAX (3) is the graph
     * filling the screen; any other value makes changeGraphView do nothing.
     */
    private static final int GRAPH_SHOW_TYPE_CUSTOME = 1;
    protected static final int GRAPH_SHOW_TYPE_MAX = 3;
    protected static final int GRAPH_SHOW_TYPE_MIN = 0;

    private static int REQUEST_OPEN_DETAIL = 1;
    /**
     * Passed to startActivityForResult by showFilter and matched in onActivityResult, where an OK
     * result saves the attributes and reloads the rows.
     */
    protected static int REQUEST_OPEN_FILTER_DATA = 2;
    private static int REQUEST_USER_EDIT = 3;
    protected static int REQUEST_OPEN_USER_DETAIL = 4;

    protected static int REQUEST_OPEN_MONITOR_FILTER_DATA = 5;

    TextView _lblListHeaderRowNo = null;
    TextView _lblListHeaderLevel = null;

    TextView _lblListHeaderDate = null;

    TextView _lblListHeaderStandApp = null;

    /**
     * Rows currently shown. loadListData replaces it only when the row count changes, loadList
     * replaces it with a sorted query, and onDestroy clears it; the detail screen gets the same
     * object through BatteryApplication.BatteryRowCollection.
     */
    protected EntityCollection _currentResult = null;

    protected ImageButton _btnFooterOnline = null;
    public Button _btnFooterGraphView = null;
    protected ImageButton _btnHeaderFilter = null;
    protected ImageButton _btnCheckmark = null;

    protected Button _btnFooterCpu = null;

    public LinearLayout _llFooter = null;

    protected Button _btnFooterListView = null;

    protected ImageButton _ibtnResizeList = null;
    protected LinearLayout _llDragList = null;
    protected RelativeLayout _rlGraph = null;
    protected ListView _lv = null;

    protected LinearLayout _llListHeader = null;

    TextView _lblGroupTitle = null;

    protected LinearLayout _llGroupTitle = null;
    protected ImageButton _btnFooterGraphAxisSetting = null;

    protected Button _ibtnCalendarConfig = null;

    BatteryHorizontalScrollView _horizontalScrollView1 = null;

    LinearLayout _llShowGraphDetail = null;
    Button _btnShowGraphDetail = null;

    boolean _isInitGraph = false;
    protected ChartRenderingInfo info = null;
    /**
     * Chart view built by initGraph and inserted at index 0 of _rlGraph; it is rebuilt on every
     * reload and on every change of the second axis.
     */
    protected GraphViewOffline graph = null;

    float listSizefirstTouchY = 0;

    int listSizefirstTouchHeight = 0;

    LinearLayout llGraphInfo = null;

    TextView lblGrpInfoItemBatteryInfoLevel = null;
    TextView lblGrpInfoItemDate = null;
    TextView lblGrpInfoItemStatus = null;
    TextView lblGrpInfoItemTemperate = null;
    TextView lblGrpInfoItemSleep = null;
    TextView lblGrpInfoItemFreememory = null;
    TextView lblGrpInfoItemFrontApp = null;

    /**
     * Flipped on every header click before sorting, so starting from ascending, the first click
     * sorts descending.
     */
    public int _currentSortType = BatteryModel.SORT_TYPE_ASC;

    /* グラフ操作用オブジェクト */
    double graphCurrentBattery = 0;
    /**
     * Together with graphCurrentBattery, holds the last crosshair position, so chartTouched
     * queries the database only when the touched point actually moves.
     */
    long graphCurrentDate = 0;
    /**
     * Row found at the last crosshair position; onClick uses its auto number to find the matching
     * list position for the detail screen.
     */
    BatteryInfoDao _currentDao = null;

    private int _currentIndex = 0;

    /**
     * Starts in list mode; changeGraphView and the Back key handler switch it between MIN and MAX.
     */
    protected int _graphShowType = GRAPH_SHOW_TYPE_MIN;

    /**
     * The order of steps matters: the layout must be set before loadViews looks views up, and the
     * attributes must be in _app before init, because the query and the chart both read
     * _app.getAttribute().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        LogWriter.setLevel(1);

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.battery_history);

        // バッテリー監視サービス開始
        if (!Manager.isServiceRunning(getApplicationContext(), ReceiveManageService.class)) {
            // The service is started only when Manager reports it is not already running, so
            // reopening the screen does not send a second start request.
            Intent i = new Intent(this, ReceiveManageService.class);
            this.startService(i);
        }

        // アプリケーション情報取得
        if (_app.getAttribute() == null) {
            // Loaded only when the application object holds no attributes yet, so a recreated
            // activity reuses the attributes already in memory, including any changes made by the
            // filter or the axis dialog.
            AttributeDao attr = _controller.loadAttr();
            _app.setAttribute(attr);
        }

        loadViews();

        initListener();

        init();

        // ユーザ設定から第一項目取得
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A stored "1" opens the graph mode first. Otherwise, including when the preference is
        // unset (default "0"), the list stays. The switch happens while the rows are still
        // loading, and the chart is inserted later by initGraph.
        if (prefs.getString(getString(R.string.ids_first_view_type), "0").equals("1")) {
            changeGraphView();
        }
    }

    @SuppressWarnings("unused")
    private void showMedibaAd() {
    }

    /**
     * Does nothing while _currentResult is null, so a failed or pending load leaves the current
     * chart in place.
     */
    protected void initGraph() {

        if (_currentResult != null) {

            if (graph != null) {
                graph.destroyDrawingCache();
            }

            graph = new GraphViewOffline(getApplicationContext(), _currentResult, _app.getAttribute());

            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            layoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            graph.setLayoutParams(layoutParam);

            // Removes the first child only when more than one exists, so the chart added at index
            // 0 by an earlier call is replaced rather than stacked under the new one.
            if (_rlGraph.getChildCount() > 1)
                _rlGraph.removeViews(0, 1);

            _rlGraph.addView(graph, 0);

        }

    }

    /**
     * The list may be absent from a layout, so the listener is only set when the list view was
     * found.
     */
    protected void initListener() {
        if (_lv != null)
            _lv.setOnItemClickListener(this);
    }

    /**
     * Column visibility is applied first on the calling thread. The query then runs in
     * doInBackground, and the adapter and chart are built in onPostExecute, so views are touched
     * only after the query ends. doInBackground returns true even when loadListData throws, so the
     * views are still rebuilt, from the previous rows or from null, which shows the empty state.
     * The result of loadListData is not consulted here; the adapter and chart are rebuilt every
     * time.
     */
    protected void init() {
        this.loadViewList();

        AsyncListener listener = new AsyncListener() {

            @Override
            public boolean doInBackground() {
                try {
                    loadListData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public void onPostExecute(Boolean result) {
                try {
                    initAdapter();
                    initGraph();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

        };

        AsyncUtil async = new AsyncUtil(this, listener, R.id.loading, R.layout.processing, R.drawable.status_back);

        async.run();

    }

    /**
     * ListView・GraphViewにBatteryのDBデータを読み込む
     */
    protected boolean loadListData() throws Exception {

        // Rows are selected with the stored application attributes; the same attribute object is
        // saved by the filter result and the axis dialog.
        EntityCollection currentResult = _controller.selectDayRange(_app.getAttribute());

        boolean isLoad = false;

        // ListViewの初期化に必要
        if (_currentResult == null || _currentResult.count() != currentResult.count()) {
            _currentResult = currentResult;
            isLoad = true;
        }

        return isLoad;
    }

    /**
     * An adapter is always set, even for no rows. With no rows the list and its header are hidden,
     * the CPU and graph buttons are disabled and the android.R.id.empty view is shown; with rows,
     * the same views are shown and the buttons enabled again.
     */
    protected void initAdapter() {

        BatteryListAdapter adapter = new BatteryListAdapter(getApplicationContext(), _currentResult,
                R.layout.battery_history_row);

        _lv.setFastScrollEnabled(true);
        _lv.setVisibility(ListView.VISIBLE);
        _lv.setScrollingCacheEnabled(false);

        _lv.setAdapter(adapter);

        if (_currentResult == null || _currentResult.count() == 0) {

            _lv.setVisibility(ListView.GONE);

            _llListHeader.setVisibility(LinearLayout.GONE);
            _btnFooterCpu.setEnabled(false);

            _btnFooterGraphView.setEnabled(false);

            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);

        } else {

            _llListHeader.setVisibility(LinearLayout.VISIBLE);
            _lv.setVisibility(ListView.VISIBLE);

            _btnFooterCpu.setEnabled(true);

            _btnFooterGraphView.setEnabled(true);

            findViewById(android.R.id.empty).setVisibility(View.GONE);

        }

    }

    /**
     * Binds the fields used by the list, footer, graph and header methods; it must run after
     * setContentView.
     */
    protected void loadViews() {

        _lblListHeaderDate = (TextView) findViewById(R.id.lblDate);

        _lblListHeaderLevel = (TextView) findViewById(R.id.lblLevel);

        _llFooter = (LinearLayout) findViewById(R.id.llFooter);

        _btnFooterOnline = (ImageButton) findViewById(R.id.btnOnline);
        _btnFooterGraphView = (Button) findViewById(R.id.btnGraphView);

        _btnFooterListView = (Button) findViewById(R.id.btnListView);

        _btnFooterCpu = (Button) findViewById(R.id.btnCpu);

        _btnFooterGraphAxisSetting = (ImageButton) findViewById(R.id.btnGraphAxisSetting);

        _btnHeaderFilter = (ImageButton) findViewById(R.id.btnHeaderFilter);
        _btnCheckmark = (ImageButton) findViewById(R.id.btnCheckmark);

        _lv = (ListView) findViewById(android.R.id.list);

        _lblGroupTitle = (TextView) findViewById(R.id.lblGroupTittle);

        _llGroupTitle = (LinearLayout) findViewById(R.id.llGroupTitle);

        _rlGraph = (RelativeLayout) findViewById(R.id.rlGraph);

        _llDragList = (LinearLayout) findViewById(R.id.llDragLst);

        _llListHeader = (LinearLayout) findViewById(R.id.listHeaderOffline);

        _horizontalScrollView1 = (BatteryHorizontalScrollView) findViewById(R.id.horizontalScrollView1);

        // In the stand-alone package the online button is hidden, so the online branch of
        // onFooterClick cannot be reached from it.
        if (BatteryApplication.isAloneVersion(getPackageName())) {
            _btnFooterOnline.setVisibility(View.GONE);
        }

    }

    /**
     * List Viewの表示項目設定
     */
    protected void loadViewList() {

        // Each optional column reads its own boolean preference. A key that was never stored
        // counts as true, so a fresh install shows every column.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // 温度
        this.showListColumn(prefs, R.string.ids_list_show_temp, R.id.lblTemp);

        // 状態
        this.showListColumn(prefs, R.string.ids_list_show_status, R.id.lblStatus);
        // 画面輝度
        this.showListColumn(prefs, R.string.ids_list_show_backlight, R.id.lblBrightness);
        // wifi
        this.showListColumn(prefs, R.string.ids_list_show_wifi, R.id.lblWifi);
        // 3g
        this.showListColumn(prefs, R.string.ids_list_show_3g, R.id.lbl3G);
        // Bluetooth
        this.showListColumn(prefs, R.string.ids_list_show_bt, R.id.lblBt);
        // GPS
        this.showListColumn(prefs, R.string.ids_list_show_gps, R.id.lblGps);

        // 空きメモリ容量
        this.showListColumn(prefs, R.string.ids_list_show_free_memory, R.id.lblFreeMemory);
        // 常駐アプリ
        this.showListColumn(prefs, R.string.ids_list_show_stand_app, R.id.lblStandAppNum);
        // 常駐サービス
        this.showListColumn(prefs, R.string.ids_list_show_stand_service, R.id.lblStandServiceNum);
        // フォアグランドアプリ
        this.showListColumn(prefs, R.string.ids_list_show_current_app, R.id.lblStandAppName);

    }

    /**
     * Looks up the label by id and makes it GONE only when the preference under the given string
     * key is false.
     */
    private void showListColumn(SharedPreferences prefs, int key, int lbl) {
        TextView v = (TextView) findViewById(lbl);
        boolean showFlg = prefs.getBoolean(getString(key), true);
        if (!showFlg)
            v.setVisibility(TextView.GONE);
        else
            v.setVisibility(TextView.VISIBLE);

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * On Back key-down in graph mode, the screen returns to the list and consumes the event
     * instead of closing. This applies only when the running class is BatteryActivity itself,
     * compared by simple name, so subclasses keep the default Back behaviour. Every other event,
     * and Back in list mode, goes to the base class.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean ret = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();

            if (keyCode == KeyEvent.KEYCODE_BACK) {

                if (getClass().getSimpleName().equals(BatteryActivity.class.getSimpleName())) {

                    if (_graphShowType == GRAPH_SHOW_TYPE_MAX) {
                        this.changeGraphView();
                        ret = true;
                    }

                }
            }

        }
        if (!ret) {
            ret = super.dispatchKeyEvent(event);
        }

        return ret;
    }

    /**
     * List Header系のクリックイベント
     * 
     * @param v
     */
    public void onHeaderClick(View v) {

        String sortName = "";

        if (v == _lblListHeaderRowNo) {
            // 行番号ではソート列を指定しない

        } else if (v == _lblListHeaderLevel) {
            sortName = "level";

        } else if (v == _lblListHeaderDate) {
            sortName = "date";

        } else if (v == _lblListHeaderStandApp) {
            sortName = "stand_app";
        }

        if (_currentSortType == BatteryModel.SORT_TYPE_ASC)
            _currentSortType = BatteryModel.SORT_TYPE_DESC;
        else
            _currentSortType = BatteryModel.SORT_TYPE_ASC;

        loadList(sortName, _currentSortType);

    } // onHeaderClick(View v)

    /**
     * フッタクリック
     * 
     * @param view
     */
    public void onFooterClick(final View view) {
        if (view == _btnFooterOnline) {

            // ネットワークに接続できない場合
            DeviceUtil device = new DeviceUtil(getApplicationContext());
            if (!device.isConnect()) {
                DialogUtil.showAlert(BatteryActivity.this, R.string.network_connect_error_title,
                        R.string.network_connect_error);

            } else {
                final UserModel modelUser = new UserModel(getApplicationContext());

                // No stored user means sharing was never accepted, so the consent dialog is shown
                // before any data is sent.
                if (modelUser.isEmpty()) {
                    // 未登録の場合

                    device = new DeviceUtil(getApplicationContext());
                    if (!device.isConnect()) {
                        DialogUtil.showAlert(BatteryActivity.this, R.string.network_connect_error_title,
                                R.string.network_connect_error);

                    } else {

                        DialogUtil.showConfirm(BatteryActivity.this, R.string.consent_title, R.string.consent_summary,
                                R.string.accept_ok, R.string.accept_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        try {
                                            // A user id must exist before going online. If
                                            // creating it throws, an alert is shown and the online
                                            // start is skipped.
                                            modelUser.createRandomUserId();
                                        } catch (Exception e) {
                                            DialogUtil
                                                    .showAlert(
                                                            BatteryActivity.this,
                                                            R.string.network_connect_error_title,
                                                            R.string.network_connect_error);
                                            return;
                                        }

                                        // 通信処理を開始する
                                        try {
                                            // If starting the online mode throws, the alert is
                                            // shown and this screen is finished.
                                            _controller
                                                    .startOnline(BatteryActivity.this);
                                        } catch (Exception e) {
                                            DialogUtil
                                                    .showAlert(
                                                            BatteryActivity.this,
                                                            R.string.network_connect_error_title,
                                                            R.string.network_connect_error);
                                            finish();
                                        }

                                    }
                                }, R.string.not_share_view,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        try {
                                            // Option labelled not_share_view: starts the private
                                            // online mode using the clicked view's context,
                                            // without creating a user id.
                                            _controller
                                                    .startOnlinePrivate(view.getContext());
                                        } catch (Exception e) {
                                            DialogUtil
                                                    .showAlert(
                                                            getBaseContext(),
                                                            R.string.network_connect_error_title,
                                                            R.string.network_connect_error);
                                            finish();
                                        }

                                    }
                                });
                    }

                } else {
                    // Registered user: the first listener starts online mode, the second does
                    // nothing, and the not_share_view option starts the private mode.
                    DialogUtil.showConfirm(BatteryActivity.this, R.string.connect_title, R.string.connect_summary,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {

                                    try {
                                        // 通信処理を開始する
                                        _controller.startOnline(view.getContext());

                                    } catch (Exception e) {
                                        DialogUtil.showAlert(getBaseContext(),
                                                R.string.network_connect_error_title,
                                                R.string.network_connect_error);
                                        finish();
                                    }

                                }
                            }, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {

                                }
                            }, R.string.not_share_view,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    try {
                                        _controller
                                                .startOnlinePrivate(view.getContext());
                                    } catch (Exception e) {
                                        DialogUtil.showAlert(getBaseContext(),
                                                R.string.network_connect_error_title,
                                                R.string.network_connect_error);
                                        finish();
                                    }
                                }
                            });

                }
            }

        } else if (view == _btnFooterCpu) {
            Intent intent = new Intent(BatteryActivity.this, MonitorActivity.class);
            this.startActivity(intent);

        } else if (view == _btnFooterGraphView || view == _btnFooterListView) {
            // changeGraphView hides one of these two buttons and shows the other on each switch,
            // so both route to the same toggle.
            changeGraphView();

        } else if (view == _btnFooterGraphAxisSetting) {
            showEditAxisConfig();

        }

    } // onFooterClick()

    /**
     * フィルタ画面呼び出し
     */
    protected void showFilter() {
        Intent intent = new Intent(BatteryActivity.this, FilterDataActivity.class);
        startActivityForResult(intent, BatteryActivity.REQUEST_OPEN_FILTER_DATA);
    }

    /**
     * 
     * @param colName
     * @param sortType
     */
    private void loadList(String colName, int sortType) {

        // データベース接続を開く
        _controller = new BatteryController(getApplicationContext());

        // Replacing the shared rows means that list positions, and the collection handed to the
        // detail screen on a row tap, follow the new sort order.
        _currentResult = _controller.selectHeaderSort(colName, sortType);

        BatteryListAdapter adapter = new BatteryListAdapter(getApplicationContext(), _currentResult,
                R.layout.battery_history_row);

        ListView lv = (ListView) findViewById(android.R.id.list);

        lv.setAdapter(adapter);

    } // loadList(String colName, int sortType)

    /**
     * The whole row collection goes through the static BatteryApplication.BatteryRowCollection
     * field, and only the tapped position goes in the "Index" extra.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
        Intent intent = new Intent(BatteryActivity.this, BatteryDetailActivity.class);

        BatteryApplication.BatteryRowCollection = _currentResult;

        intent.putExtra("Index", position);

        this.startActivity(intent);

    } // onItemClick(AdapterView<?> adapterview, View view, int position, long id)

    // -------------------------------------------------------------------------------
    // タッチ操作イベント
    // -------------------------------------------------------------------------------
    @Override
    public void chartTouched(ChartTouchEvent event) {

        XYPlot plot = (XYPlot) event.getChart().getPlot();
        double battery = plot.getRangeCrosshairValue();
        long date = (long) plot.getDomainCrosshairValue();

        if (graphCurrentBattery != battery || graphCurrentDate != date) {
            graphCurrentBattery = battery;
            graphCurrentDate = date;

            _currentDao = _controller.getBatteryInfo(battery, date);

            if (_currentDao != null) {
                // グラフデータ表示
                setCurrentBatteryInfo(_currentDao);

            }

        }

    }

    /**
     * 現在のバッテリー情報をセットする
     * 
     * @param currentDao
     */
    private void setCurrentBatteryInfo(BatteryInfoDao currentDao) {
        // The title shows the long-format date and the level with its unit, separated by two
        // spaces.
        _lblGroupTitle.setText(currentDao.getDateLongFormat(getApplicationContext()) + "  "
                + currentDao.getLevelwithUnit());
    }

    /**
     * The graph-detail button maps the row picked on the chart to its list position by auto
     * number. For example, with adapter rows numbered 10, 11 and 12 and a picked row 11, the index
     * is 1. If no row matches, _currentIndex keeps its previous value, which starts at 0. The
     * filter and calendar buttons reuse the same dialogs as the footer.
     */
    public void onClick(View view) {
        if (view == _btnShowGraphDetail) {

            BatteryListAdapter adapter = (BatteryListAdapter) _lv.getAdapter();

            for (int listIndex = 0; listIndex < adapter.getCount(); listIndex++) {
                BatteryInfoDao listDao = adapter.getItem(listIndex);

                if (listDao.getAutoNo().equals(_currentDao.getAutoNo())) {
                    _currentIndex = listIndex;
                    break;
                }
            }

            Intent intent = new Intent(BatteryActivity.this, BatteryDetailActivity.class);

            BatteryApplication.BatteryRowCollection = _currentResult;

            intent.putExtra("Index", _currentIndex);
            this.startActivity(intent);

        } else if (view == _btnHeaderFilter) {
            showFilter();

        } else if (view == this._ibtnCalendarConfig) {
            showEditAxisConfig();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handled items return true; any other id returns whatever the base class returns.
        boolean ret = true;

        switch (item.getItemId()) {
            // The battery and CPU items are the ones added in onCreateOptionsMenu. The filter item
            // opens the filter screen.
            case MENU_ID_BATTERY:
                this.changeGraphView();
                break;
            case MENU_ID_CPU:
                Intent intent = new Intent(BatteryActivity.this, MonitorActivity.class);
                this.startActivity(intent);
                break;
            case MENU_ID_FILTER:
                this.showFilter();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // These two items are added before the base class builds its own part of the menu.
        MenuItem batteryItem = menu.add(0, MENU_ID_BATTERY, 0, getString(R.string.menu_battery));
        batteryItem.setIcon(R.drawable.menu_battery);

        MenuItem cpuItem = menu.add(0, MENU_ID_CPU, 0, getString(R.string.menu_cpu));
        cpuItem.setIcon(R.drawable.menu_cpu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * グラフ表示処理
     */
    protected void changeGraphView() {

        switch (_graphShowType) {
            case GRAPH_SHOW_TYPE_MIN:
                try {

                    _rlGraph.setVisibility(RelativeLayout.VISIBLE);

                    RelativeLayout.LayoutParams layList = (RelativeLayout.LayoutParams) _llDragList
                            .getLayoutParams();

                    layList.height = 1;

                    _llDragList.setLayoutParams(layList);

                    _llDragList.setVisibility(RelativeLayout.GONE);

                    // The mode is updated before the animations so that a Back press during the
                    // fade already sees graph mode.
                    _graphShowType = GRAPH_SHOW_TYPE_MAX;

                    hideAnimation(_btnFooterGraphView, View.GONE);

                    visibleAnimation(_btnFooterListView, View.VISIBLE);

                    visibleAnimation(_btnFooterGraphAxisSetting, View.VISIBLE);

                    // visibleAnimation only sets visibility when its animation starts, so the axis
                    // button is also made visible at once here.
                    if (this._btnFooterGraphAxisSetting != null)
                        this._btnFooterGraphAxisSetting.setVisibility(ImageButton.VISIBLE);

                } catch (Exception ex) {

                    ex.printStackTrace();
                }

                break;

            case GRAPH_SHOW_TYPE_MAX:
                _rlGraph.setVisibility(RelativeLayout.GONE);

                _llDragList.setVisibility(RelativeLayout.VISIBLE);

                RelativeLayout.LayoutParams layList = (RelativeLayout.LayoutParams) _llDragList
                        .getLayoutParams();

                layList.height = RelativeLayout.LayoutParams.FILL_PARENT;

                _llDragList.setLayoutParams(layList);

                _lv.setVisibility(View.VISIBLE);

                // Back in list mode; the next call, or the graph button, switches to the graph
                // again.
                _graphShowType = GRAPH_SHOW_TYPE_MIN;

                hideAnimation(_llShowGraphDetail, View.GONE);
                hideAnimation(_btnFooterGraphAxisSetting, View.GONE);

                // グラフ表示ボタン表示
                visibleAnimation(_btnFooterGraphView, View.VISIBLE);
                // リスト表示ボタン非表示
                hideAnimation(_btnFooterListView, View.GONE);

                break;

            default:
                break;
        }
    }

    /**
     * アニメーション
     * 
     * @param visibleType
     */
    protected void hideAnimation(final View v, final int visibleType) {

        if (v != null) {

            // AnimationSetの生成
            AnimationSet setAnimation = new AnimationSet(true);

            // アルファアニメーションを追加
            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);

            setAnimation.addAnimation(alpha);

            // アニメーションにかかる時間を設定
            setAnimation.setDuration(300);

            // アニメーションのリスナーを設定
            setAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    v.setVisibility(visibleType);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });

            // Interpolatorを設定
            setAnimation.setInterpolator(new AccelerateInterpolator());

            // Viewにアニメーション開始
            v.startAnimation(setAnimation);
        }
    }

    /**
     * アニメーション
     * 
     * @param visibleType
     */
    private void visibleAnimation(final View v, final int visibleType) {

        if (v != null) {
            // AnimationSetの生成
            AnimationSet setAnimation = new AnimationSet(true);

            // アルファアニメーションを追加
            AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);

            setAnimation.addAnimation(alpha);

            // アニメーションにかかる時間を設定
            setAnimation.setDuration(300);

            // アニメーションのリスナーを設定
            setAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    v.setVisibility(visibleType);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });

            // Interpolatorを設定
            setAnimation.setInterpolator(new AccelerateInterpolator());

            // Viewにアニメーション開始
            v.startAnimation(setAnimation);

        }
    }

    /**
     * Releases the chart, its container, the controller, the list's view holders, the current rows
     * and the shared static row collection. This also drops the collection handed to the detail
     * screen. Any exception is printed so that super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {

        try {

            if (graph != null) {

                graph.destroyDrawingCache();

                graph.removeCallbacks(null);

                graph = null;

            }

            if (_rlGraph != null) {

                _rlGraph.destroyDrawingCache();

                _rlGraph.removeCallbacks(null);

                _rlGraph = null;

            }

            if (_controller != null)
                _controller.destory();

            if (_lv != null) {
                ((BatteryListAdapter) _lv.getAdapter()).clearViewHolder();
                _lv.removeAllViewsInLayout();
                _lv = null;
            }

            if (_currentResult != null) {

                _currentResult.clear();

                // Row storage is dropped after clear so that anything still holding the collection
                // object no longer keeps the rows.
                _currentResult._rowList = null;

                _currentResult = null;

            }

            if (BatteryApplication.BatteryRowCollection != null) {

                BatteryApplication.BatteryRowCollection.clear();

                BatteryApplication.BatteryRowCollection._rowList = null;

                BatteryApplication.BatteryRowCollection = null;

            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Carries the radio choice from the item listener to the OK listener of the axis dialog.
     */
    int selectAddAxis = 0;

    /**
     * グラフ軸追加コンフィグ表示
     */
    protected void showEditAxisConfig() {

        // The stored second axis type is passed as a string to preselect that radio item; it is
        // also what OK saves when no item is tapped.
        selectAddAxis = Integer.parseInt(_app.getAttribute().getSecondAxisType());
        DialogUtil.showRadioListDialog(BatteryActivity.this, R.string.add_axis_title, R.array.add_axis, R.string.ok,
                String.valueOf(_app.getAttribute().getSecondAxisType()), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        selectAddAxis = which;

                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // 反映
                        _app.getAttribute().setSecondAxisType(selectAddAxis);

                        // The choice is saved to storage before the chart is rebuilt, so the new
                        // axis survives a restart and appears at once.
                        _controller.updateAttr(_app.getAttribute());

                        // グラフ初期化
                        initGraph();

                    }
                });

    }

    /**
     * Returning from settings reloads whatever the result code. The rest runs only on RESULT_OK:
     * after the filter, the attributes are saved, online user selections are cleared and the rows
     * reloaded; after user edit, online mode starts; after user detail, the returned user id is
     * shown in a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // サマリ画面戻り
        if (requestCode == REQUEST_SETTING) {

            this.init();
        }

        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_OPEN_FILTER_DATA) {

                _controller.updateAttr(_app.getAttribute());

                // Nulling the rows forces loadListData to replace them. Otherwise a filter whose
                // new range also returns, say, 50 rows would keep the old 50 rows.
                _currentResult = null;

                // 表示ユーザリスト使用を削除
                _app.clearOnlineSelectGraphUsers();

                // フィルタ表示
                this.init();

            } else if (requestCode == REQUEST_USER_EDIT) {

                // 通信開始
                try {
                    // バッテリー情報をオンラインデータとして登録する
                    _controller.startOnline(this);

                } catch (Exception e) {
                    DialogUtil.showAlert(BatteryActivity.this, R.string.network_connect_error_title,
                            R.string.network_connect_error);
                    finish();
                }

            } else if (requestCode == REQUEST_OPEN_USER_DETAIL) {
                // ユーザ表示画面から戻った場合はユーザIDを表示する

                String userId = data.getStringExtra("user_id");

                DialogUtil.showToast(BatteryActivity.this, userId);

            }
        }
    }

    /**
     * Reloads the rows and views on every resume while the application reports a refresh is
     * needed; the flag is not reset here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (_app != null) {
            if (_app.isRefresh()) {

                this.init();

            }
        }
    }

}

/*
 * Lets the user edit the search filter held in the application's shared attribute object, in one
 * of three layouts picked from the MODE intent extra. The online layout offers model, locale, user
 * and send-count filters, the monitor layout only the day range, and the default layout adds radio
 * groups for 3G, Wi-Fi, Bluetooth, GPS and battery status to the day range. Each change is written
 * straight into that attribute object as it is made, by the radio, seek bar, dialog, clear and
 * result handlers. OK closes with RESULT_OK, while Cancel replaces the attribute with one reloaded
 * by the controller, dropping the edits.
 */
package net.calretor.share.battery.view;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import net.calretor.framework.app.data.entity.Entity;
import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.framework.view.DialogUtil;
import net.calretor.share.battery.BatteryApplication;
import net.calretor.share.battery.R;
import net.calretor.share.battery.controller.BatteryController;
import net.calretor.share.battery.dao.AttributeDao;
import net.calretor.share.battery.dao.BatteryInfoDao;
import net.calretor.share.battery.dao.UserDao;
import net.calretor.share.battery.view.online.UserFilterActivity;

/**
 * 検索・フィルターの条件変更画面
 *
 */
public class FilterDataActivity  extends Activity implements RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener{

	/** 呼び出し画面からの遷移画面を調べるための値 */
	public final static String INTENT_KEY = "MODE";
	/** オンライン遷移時のキー値 */
	public final static String INTENT_VALUE_ONLINE = "Online";
	/** オフライン遷移時のキー値 */
	public final static String INTENT_VALUE_OFFLINE = "Offline";
	/** 共有モニター遷移時のキー値 */
	public final static String INTENT_VALUE_MONITOR = "Monitor";

	/**
	 * Request code given to startActivityForResult for the user picker and matched again in
	 * onActivityResult.
	 */
	protected static int REQUEST_OPEN_USER_SELECT = 1;
	/**
	 * Day-range slider, looked up in all three layouts, so setLoadDayTitle and onProgressChanged
	 * can rely on it; its progress is the stored filter day negated.
	 */
	SeekBar _sbFilterDay = null;
	TextView _lblFilterDays = null;
	/**
	 * These five groups are looked up only in the default layout; in the online and monitor
	 * layouts they stay null, which is why initListener checks each one.
	 */
	RadioGroup _rgBlueTooth = null;
	RadioGroup _rg3g = null;
	RadioGroup _rgGps = null;
	RadioGroup _rgWifi = null;
	RadioGroup _rgStatus = null;
	protected BatteryApplication _app = null;
	BatteryController _controller = null;

	/**
	 * Labels and clear buttons of the online layout, filled from the attribute when it loads and
	 * rewritten when a filter is picked or cleared; they stay null in the other layouts.
	 */
	TextView lblLocaleValue = null;
	TextView lblModelValue = null;
	TextView lblUserValue = null;
	ImageButton _ibtnClearLocale = null;
	ImageButton _ibtnClearModel = null;
	ImageButton _ibtnClearUser  = null;

	TextView lblCountValue = null;
	ImageButton _ibtnClearCount = null;

	/**
	 * Choice lists for the selection dialogs, replaced by each non-empty reply; the locale display
	 * names and country values sit at matching indexes.
	 */
	String[] _selectModelitems = null;
	String[] _selectLocaleitems = null;
	String[] _selectLocaleitemsCountry= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_data);
		setTitle(R.string.filter_title);
		_app = (BatteryApplication)getApplication();

		// The controller serves two uses here: reloading the attribute on Cancel and fetching the
		// model and locale lists.
		_controller = new BatteryController(getApplicationContext());
		// Views are looked up and filled before listeners are attached, so restoring the saved
		// state with setProgress and check does not call the handlers and write back into the
		// attribute.
		loadViews();
		initListener();
	}

	private void initListener(){
		if(_sbFilterDay != null){
			_sbFilterDay.setOnSeekBarChangeListener(this);
		}
		if(_rg3g != null){
			_rg3g.setOnCheckedChangeListener(this);
		}
		if(_rgBlueTooth != null){
			_rgBlueTooth.setOnCheckedChangeListener(this);
		}
		if(_rgStatus != null){
			_rgStatus.setOnCheckedChangeListener(this);
		}
		if(_rgWifi != null){
			_rgWifi.setOnCheckedChangeListener(this);
		}
		if(_rgGps != null){
			_rgGps.setOnCheckedChangeListener(this);
		}
	}
	/**
	 * ラジオボタン、レイアウトのロード処理
	 */
	private void loadViews(){
		// Extras with MODE equal to Online pick the online layout and Monitor the monitor layout;
		// Offline or any other MODE value, and no extras at all, fall through to the default
		// layout.
		if((getIntent().getExtras() != null) && getIntent().getExtras().getString(INTENT_KEY).equals(INTENT_VALUE_ONLINE)){
			//　オンライン遷移時
			loadViewOnline();
		}else if((getIntent().getExtras() != null) && getIntent().getExtras().getString(INTENT_KEY).equals(INTENT_VALUE_MONITOR)){
			//　共有モニター遷移時
			loadViewMonitor();
		}else{
			//　それ以外の遷移時
			loadView();
		}
	}

	/**
	 * 共有モニター画面のロード時
	 */
	private void loadViewMonitor(){
		// Both filter sections are hidden and only the day section is shown, so just the slider
		// and its label are looked up.
		findViewById(R.id.llOnline).setVisibility(View.GONE);
		findViewById(R.id.llOffline).setVisibility(View.GONE);
		findViewById(R.id.llDay).setVisibility(View.VISIBLE);
		_sbFilterDay = (SeekBar)findViewById(R.id.sbFilterDay);
		_lblFilterDays = (TextView)findViewById(R.id.lblFilterDays);
		_lblFilterDays = (TextView)findViewById(R.id.lblFilterDays);

		// The slider shows the stored day value negated: a stored -7 gives progress 7 and a label
		// for the past 7 days, unless 7 reaches the slider maximum, where the label reads as all
		// days.
		_sbFilterDay.setProgress(_app.getAttribute().getFilterDay() * -1);
		setLoadDayTitle(_app.getAttribute().getFilterDay() * -1);
	}

	/**
	 * オンラインチェック画面ロード時
	 */
	private void loadViewOnline(){
		// Only the online section is made visible; the day section's visibility is left as the
		// layout defines it.
		findViewById(R.id.llOnline).setVisibility(View.VISIBLE);
		findViewById(R.id.llOffline).setVisibility(View.GONE);
		_sbFilterDay = (SeekBar)findViewById(R.id.sbFilterDay);
		_lblFilterDays = (TextView)findViewById(R.id.lblFilterDays);

		_sbFilterDay.setProgress(_app.getAttribute().getFilterDay() * -1);
		setLoadDayTitle(_app.getAttribute().getFilterDay() * -1);

		lblModelValue = (TextView)findViewById(R.id.lblModelValue);
		// Each label starts from the value currently held in the attribute; the count is read
		// through a call that takes the application context.
		lblModelValue.setText(_app.getAttribute().getFilterModel());
		_ibtnClearModel = (ImageButton)findViewById(R.id.ibtnClearModel);

		lblLocaleValue = (TextView)findViewById(R.id.lblLocaleValue);
		lblLocaleValue.setText(_app.getAttribute().getFilterLocale());
		_ibtnClearLocale = (ImageButton)findViewById(R.id.ibtnClearLocale);

		lblUserValue = (TextView)findViewById(R.id.lblUserValue);
		lblUserValue.setText(_app.getAttribute().getFilterUserNames());
		_ibtnClearUser = (ImageButton)findViewById(R.id.ibtnClearUser);

		lblCountValue = (TextView)findViewById(R.id.lblCountValue);
		lblCountValue.setText(_app.getAttribute().getFilterCount(getApplicationContext()));
		_ibtnClearCount = (ImageButton)findViewById(R.id.ibtnClearCount);
	}
	/**
	 * 前画面からの遷移時のラジオボタンの再描画処理
	 */
	private void loadView(){
		// The offline section holds the radio groups, so only here are they looked up and later
		// given listeners.
		findViewById(R.id.llOnline).setVisibility(View.GONE);
		findViewById(R.id.llOffline).setVisibility(View.VISIBLE);
		_rg3g = (RadioGroup)findViewById(R.id.rg3g);
		_rgStatus = (RadioGroup)findViewById(R.id.rgStatus);
		_rgBlueTooth = (RadioGroup)findViewById(R.id.rgBlueTooth);
		_rgWifi = (RadioGroup)findViewById(R.id.rgWifi);
		_rgGps = (RadioGroup)findViewById(R.id.rgGps);
		_sbFilterDay = (SeekBar)findViewById(R.id.sbFilterDay);
		_lblFilterDays = (TextView)findViewById(R.id.lblFilterDays);

		_sbFilterDay.setProgress(_app.getAttribute().getFilterDay() * -1);
		setLoadDayTitle(_app.getAttribute().getFilterDay() * -1);

		// Any other code leaves the group unchecked.
		if(_app.getAttribute().getFilter3G() == AttributeDao.FILTER_ALL){
			// For each group the button matching the stored constant is checked; any other stored
			// value leaves that group unchecked.
			_rg3g.check(R.id.rd3GAll);
		}else if(_app.getAttribute().getFilter3G() == AttributeDao.FILTER_ON){
			_rg3g.check(R.id.rd3GOn);
		}else if(_app.getAttribute().getFilter3G() == AttributeDao.FILTER_OFF){
			_rg3g.check(R.id.rd3GOff);
		}
		if(_app.getAttribute().getFilterWifi() == AttributeDao.FILTER_ALL){
			_rgWifi.check(R.id.rdWifiAll);
		}else if(_app.getAttribute().getFilterWifi() == AttributeDao.FILTER_ON){
			_rgWifi.check(R.id.rdWifiOn);
		}else if(_app.getAttribute().getFilterWifi() == AttributeDao.FILTER_OFF){
			_rgWifi.check(R.id.rdWifiOff);
		}
		if(_app.getAttribute().getFilterBlueTooth() == AttributeDao.FILTER_ALL){
			_rgBlueTooth.check(R.id.rdBluetoothAll);
		}else if(_app.getAttribute().getFilterBlueTooth() == AttributeDao.FILTER_ON){
			_rgBlueTooth.check(R.id.rdBluetoothOn);
		}else if(_app.getAttribute().getFilterBlueTooth() == AttributeDao.FILTER_OFF){
			_rgBlueTooth.check(R.id.rdBluetoothOff);
		}
		if(_app.getAttribute().getFilterGps() == AttributeDao.FILTER_ALL){
			_rgGps.check(R.id.rdGpsAll);
		}else if(_app.getAttribute().getFilterGps() == AttributeDao.FILTER_ON){
			_rgGps.check(R.id.rdGpsOn);
		}else if(_app.getAttribute().getFilterGps() == AttributeDao.FILTER_OFF){
			_rgGps.check(R.id.rdGpsOff);
		}
		// Battery status uses its own set of constants rather than the all, on and off ones of the
		// other groups.
		if(_app.getAttribute().getFilterBatteryStatus() == AttributeDao.FILTER_STATUS_ALL){
			_rgStatus.check(R.id.rdStatusAll);
		}else if(_app.getAttribute().getFilterBatteryStatus() == AttributeDao.FILTER_STATUS_BATTERY){
			_rgStatus.check(R.id.rdStatusBattery);
		}else if(_app.getAttribute().getFilterBatteryStatus() == AttributeDao.FILTER_STATUS_CHARGE){
			_rgStatus.check(R.id.rdStatusCharging);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The checked button is found by id in the whole activity, then the group's id decides
		// which setter turns that button into an attribute value.
		RadioButton radioButton = (RadioButton)findViewById(checkedId);
		switch(group.getId()){
			case R.id.rgStatus:
				setFilterStatus(radioButton);
				break;
			case R.id.rgWifi:
				setFilterWifi(radioButton);
				break;
			case R.id.rg3g:
				setFilter3g(radioButton);
				break;
			case R.id.rgBlueTooth:
				setFilterBluetooth(radioButton);
				break;
			case R.id.rgGps:
				setFilterGps(radioButton);
				break;
		}
	}
	/**
	 * バッテリ状態の更新
	 * @param radioButton
	 */
	private void setFilterStatus(RadioButton radioButton){
		// A button id outside the three listed cases leaves the attribute unchanged; the same
		// holds for the other four setters.
		switch(radioButton.getId()){
			case R.id.rdStatusAll:
				_app.getAttribute().setFilterBatteryStatus(AttributeDao.FILTER_STATUS_ALL);
				break;
			case R.id.rdStatusCharging:
				_app.getAttribute().setFilterBatteryStatus(AttributeDao.FILTER_STATUS_CHARGE);
				break;
			case R.id.rdStatusBattery:
				_app.getAttribute().setFilterBatteryStatus(AttributeDao.FILTER_STATUS_BATTERY);
				break;
		}
	}
	/**
	 * 3G状態の更新
	 * @param radioButton
	 */
	private void setFilter3g(RadioButton radioButton){
		switch(radioButton.getId()){
			case R.id.rd3GAll:
				_app.getAttribute().setFilter3g(AttributeDao.FILTER_ALL);
				break;
			case R.id.rd3GOn:
				_app.getAttribute().setFilter3g(AttributeDao.FILTER_ON);
				break;
			case R.id.rd3GOff:
				_app.getAttribute().setFilter3g(AttributeDao.FILTER_OFF);
				break;
		}
	}
	/**
	 * WiFi状態の更新
	 * @param radioButton
	 */
	private void setFilterWifi(RadioButton radioButton){
		switch(radioButton.getId()){
			case R.id.rdWifiAll:
				_app.getAttribute().setFilterWifi(AttributeDao.FILTER_ALL);
				break;
			case R.id.rdWifiOn:
				_app.getAttribute().setFilterWifi(AttributeDao.FILTER_ON);
				break;
			case R.id.rdWifiOff:
				_app.getAttribute().setFilterWifi(AttributeDao.FILTER_OFF);
				break;
		}
	}
	/**
	 * GPS状態の更新
	 * @param radioButton
	 */
	private void setFilterGps(RadioButton radioButton){
		switch(radioButton.getId()){
			case R.id.rdGpsAll:
				_app.getAttribute().setFilterGps(AttributeDao.FILTER_ALL);
				break;
			case R.id.rdGpsOn:
				_app.getAttribute().setFilterGps(AttributeDao.FILTER_ON);
				break;
			case R.id.rdGpsOff:
				_app.getAttribute().setFilterGps(AttributeDao.FILTER_OFF);
				break;
		}
	}
	/**
	 * BlueTooth状態の更新
	 * @param radioButton
	 */
	private void setFilterBluetooth(RadioButton radioButton){
		switch(radioButton.getId()){
			case R.id.rdBluetoothAll:
				_app.getAttribute().setFilterBlueTooth(AttributeDao.FILTER_ALL);
				break;
			case R.id.rdBluetoothOn:
				_app.getAttribute().setFilterBlueTooth(AttributeDao.FILTER_ON);
				break;
			case R.id.rdBluetoothOff:
				_app.getAttribute().setFilterBlueTooth(AttributeDao.FILTER_OFF);
				break;
		}
	}
	/**
	 * プログレスバーの変更時
	 */
	@Override
	public void onProgressChanged(SeekBar seekbar, int progress,boolean fromUser) {
		// Progress below 1 is raised to 1, so the stored range is never zero days. The label is
		// set before the maximum is replaced, so at the maximum it reads as all days while 720 is
		// stored. Example: progress 0 stores 1 and labels the past 1 day.
		if(progress < 1) progress = 1;
		setLoadDayTitle(progress);
		if(progress == seekbar.getMax()) progress = 720;
		_app.getAttribute().setDayFilter(progress);
	}

	/**
	 * フィルタ対象表示の変更更新メソッド
	 * @param day
	 */
	private void setLoadDayTitle(int day){
		// The label first reads as the past day count; when day is at or above the slider maximum
		// it is replaced by the all-days text.
		String pastDay = String.format(getString(R.string.past), String.valueOf(day));
		String loadDayTitle = String.format(getString(R.string.load_days),pastDay);
		if(_sbFilterDay.getMax() <= day) loadDayTitle = String.format(getString(R.string.load_days), getString(R.string.load_days_all));
		_lblFilterDays.setText(loadDayTitle);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
	}

	public void onClick(View view){
		Intent intent;
		// Label taps open a picker or input dialog and the clear buttons reset that one filter; OK
		// and Cancel close the screen.
		switch(view.getId()){
			case R.id.lblLocaleValue:
				showSelectLocaleDialog();
				break;
			case R.id.ibtnClearLocale:
				clearFilterLocale();
				break;
			case R.id.lblModelValue:
				showSelectModelDialog();
				break;
			case R.id.ibtnClearModel:
				clearFilterModel();
				break;
			case R.id.lblUserValue:
				showSelectUserDialog();
				break;
			case R.id.ibtnClearUser:
				clearFilterUser();
				break;
			case R.id.lblCountValue:
				showSelectCountDialog();
				break;
			case R.id.ibtnClearCount:
				clearFilterCount();
				break;
			case R.id.btnOk:
				// Edits already live in the application's attribute, so OK only returns an empty
				// result intent.
				intent = new Intent();
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
			case R.id.btnCancel:
				// The attribute is replaced by the one the controller loads, dropping every edit
				// made on this screen.
				_app.setAttribute(_controller.loadAttr());
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
		}
	}

	/**
	 * ユーザーフィルタのクリア
	 */
	private void clearFilterUser(){
		// Ids and names are cleared together so the two lists stay in step.
		_app.getAttribute().setFilterUserIds("");
		_app.getAttribute().setFilterUserNames("");
		lblUserValue.setText("");
	}

	/**
	 * カウントフィルタのクリア
	 */
	private void clearFilterCount(){
		// The count is reset to the string 0 while its label is left blank.
		_app.getAttribute().setFilterCount(getApplicationContext(),"0");
		lblCountValue.setText("");
	}

	/**
	 * 機種フィルタクリア
	 */
	private void clearFilterModel(){
		_app.getAttribute().setFilterModel("");
		lblModelValue.setText("");
	}
	/**
	 * 地域フィルタクリア
	 */
	private void clearFilterLocale(){
		_app.getAttribute().setFilterLocale("");
		lblLocaleValue.setText("");
	}

	/**
	 * ユーザー選択ダイアログ起動メソッド
	 */
	private void showSelectUserDialog() {
		Intent intent = new Intent(this,UserFilterActivity.class);
		// The picker's answer arrives in onActivityResult under REQUEST_OPEN_USER_SELECT.
		startActivityForResult(intent,REQUEST_OPEN_USER_SELECT);
	}


	/**
	 * 送信回数入力ダイアログ起動メソッド
	 */
	private void showSelectCountDialog() {
		// The dialog starts from the current count and takes numeric input; its listener stores
		// the entered text as it is and shows it in the label.
		String defaultValue = _app.getAttribute().getFilterCount(getApplicationContext());
		EditText edit = new EditText(this);
		DialogUtil.showEditDialog(this, edit, R.string.send_count, R.string.send_count_hint,defaultValue,InputType.TYPE_CLASS_NUMBER,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = edit.getText().toString();
				_app.getAttribute().setFilterCount(getApplicationContext(),value);
				lblCountValue.setText(value);
			}
		});
	}
	/**
	 * 地域選択ダイアログ起動メソッド
	 */
	private void showSelectLocaleDialog() {
		// The list is fetched again each time the dialog opens.
		initLocaleItem();
		// No dialog once a network error closes the screen, nor without any locale yet.
		if (isFinishing() || _selectLocaleitems == null) return;
		DialogUtil.showSelectDialog(this, R.string.locale_country, _selectLocaleitems, R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The chosen index reads both arrays: the display name goes to the label
						// and the country value to the attribute.
						String selectName = _selectLocaleitems[which];
						String selectValue = _selectLocaleitemsCountry[which];
						_app.getAttribute().setFilterLocale(selectValue);
						lblLocaleValue.setText(selectName);
					}
				});
	}
	/**
	 * 機種選択ダイアログ起動メソッド
	 */
	private void showSelectModelDialog() {
		// The list is fetched again each time the dialog opens.
		initModelItem();
		// No dialog once a network error closes the screen, nor without any model yet.
		if (isFinishing() || _selectModelitems == null) return;
		DialogUtil.showSelectDialog(this, R.string.model, _selectModelitems, R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The model name serves both as the stored filter value and as the label
						// text.
						String selectValue = _selectModelitems[which];
						_app.getAttribute().setFilterModel(selectValue);
						lblModelValue.setText(selectValue);
					}
		});
	}
	/**
	 * サーバー側から機種一覧を取得
	 */
	private void initModelItem(){
		EntityCollection _models;
		try {
			// The request sends the user and the current attribute; on a network or I/O failure an
			// alert is shown and the screen finishes, which the caller sees through isFinishing.
			_models = _controller.requestModels(_app.getUserDao(),_app.getAttribute());
		} catch (NetworkErrorException | IOException e) {
			DialogUtil.showAlert(this, R.string.network_connect_error_title, R.string.network_connect_error);
			finish();
			return;
		}
		// A null or empty reply leaves the array as it was, so an earlier list, or null, remains
		// in use.
		if(_models != null && _models.count() != 0){
			_selectModelitems = new String[_models.count()];
			int cnt = 0;

			// Rows fill the array in the collection's iteration order, each cast to BatteryInfoDao
			// to read its model.
			for (Map.Entry<String, Entity> entry: _models.getRowCollection() ){
				String name = ((BatteryInfoDao)entry.getValue()).getModel();
				_selectModelitems[cnt] = name;
				cnt++;
			}
		}
	}
	/**
	 * サーバー側から地域一覧を取得
	 */
	private void initLocaleItem(){
		EntityCollection _Locales;
		try {
			// Same request and failure handling as the model list: alert, finish and return.
			_Locales = _controller.requestLocales(_app.getUserDao(),_app.getAttribute());
		} catch (NetworkErrorException | IOException e) {
			DialogUtil.showAlert(this, R.string.network_connect_error_title, R.string.network_connect_error);
			finish();
			return;
		}
		// Both arrays are sized from the same count and filled in one loop, so each index pairs a
		// display name with its country.
		if(_Locales != null && _Locales.count() != 0){
			_selectLocaleitems = new String[_Locales.count()];
			_selectLocaleitemsCountry = new String[_Locales.count()];
			int cnt = 0;

			for (Map.Entry<String, Entity> entry: _Locales.getRowCollection() ){
				String name = ((BatteryInfoDao)entry.getValue()).getLocaleDisplay();
				String localeCountry = ((BatteryInfoDao)entry.getValue()).getLocaleCountry();
				_selectLocaleitems[cnt] = name;
				_selectLocaleitemsCountry[cnt] = localeCountry;
				cnt++;
			}
		}
	}

	/**
	 * 再描画イベント（選択レスポンス）
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the user picker is handled; a cancelled picker keeps the
		// current user filter.
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == REQUEST_OPEN_USER_SELECT){
				@SuppressWarnings("unchecked")
				ArrayList<UserDao> selectUsers = (ArrayList<UserDao>)data.getExtras().getSerializable("user_id");
				StringBuilder userNames = new StringBuilder();
				StringBuilder userIds = new StringBuilder();
				for (UserDao userDao : selectUsers) {
					// A comma goes before each user except the first. Example: users A with id 3
					// and B with id 8 give names A,B and ids 3,8.
					if(userNames.length() > 0){userNames.append(",");userIds.append(",");};
					userNames.append(userDao.getUserName());
					userIds.append(userDao.getUserId());
				}
				lblUserValue.setText(userNames.toString());
				// Ids and names are stored as two parallel comma-joined strings in the same order.
				_app.getAttribute().setFilterUserIds(userIds.toString());
				_app.getAttribute().setFilterUserNames(userNames.toString());

			}
		}
	}

}

package net.calretor.share.battery.model;

import android.accounts.NetworkErrorException;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.calretor.framework.app.data.entity.Entity;
import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.framework.io.LogWriter;
import net.calretor.framework.system.Manager;
import net.calretor.framework.util.DateUtil;
import net.calretor.framework.util.DeviceUtil;
import net.calretor.share.battery.BatteryApplication;
import net.calretor.share.battery.R;
import net.calretor.share.battery.dao.AttributeDao;
import net.calretor.share.battery.dao.BatteryInfoDao;
import net.calretor.share.battery.dao.UserDao;
import net.calretor.share.battery.view.offline.BatteryActivity;

import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Reads battery broadcasts, keeps the status notification in step with them, logs readings with
 * device details to battery_info, and posts unsent rows to the server.
 */
public class BatteryModel extends ModelBase {
	//前回のレベルとステータス
	static int _prevLevel =0;
	static int _prevStatus = -1;
	
	/**
	 * These are static so that stopNotification on any instance can reach the manager, fetching it
	 * lazily if no update has run yet.
	 */
	static NotificationManager _noticeManager=null; 
	static Notification _notice=null;
	
	private static int debugStartCount = 0;
	
	SharedPreferences _pref = null;
	
	BatteryApplication _app = null;
	
	/**
	 * The same id is used for notify and cancel, so the single status notification is replaced in
	 * place rather than stacked.
	 */
	int notification_id = 12834542;
	
	public BatteryModel(Context context) {
		super(context);
		_app = (BatteryApplication) _context.getApplicationContext();
	}

	/**
	 * アップデート
	 * @param intent
	 * @throws Exception 
	 */
	public void update(Intent intent) throws Exception {
		
		isValidUpdate(intent);
			
		BatteryInfoDao _currentBatteryInfo = intentToDao(intent);
		
		// The current info is stored on the application before anything else, so
		// updateNotification() and updateIcon can redraw later without a new broadcast.
		_app.setCurrentBatteryInfo(_currentBatteryInfo);
		
		updateNotification(_currentBatteryInfo);
		
		
		// A row is logged only when the level or the status differs from the last seen values.
		// Repeated broadcasts with the same pair still refresh the stored info and the
		// notification, but add no row.
		if ( (_prevLevel != _currentBatteryInfo.getLevel())
				|| (_prevStatus != _currentBatteryInfo.getStatus()) ){
			
			_prevLevel = _currentBatteryInfo.getLevel();
			_prevStatus = _currentBatteryInfo.getStatus();
			
			//どんどんログを取る
			if(getPreferenceInstance().getBoolean(_context.getString(R.string.ids_correct_log), true)){
				insert(_currentBatteryInfo);
			}
		}
		
		
	}
	
	
	public void correct(Intent intent) throws Exception {
		// The application is fetched again if it is missing when this runs.
		if(_app==null){
			_app = (BatteryApplication) _context.getApplicationContext();
		}
		
		try{
			// Both the general logging switch (default on) and the CPU item (default off) must be
			// enabled.
			if(getPreferenceInstance().getBoolean(_context.getString(R.string.ids_correct_log), true)){
				
				//CPU情報
				boolean _isCorrectCpu = getPreferenceInstance().getBoolean(_context.getString(R.string.ids_correct_log_item_cpu), false);
				// isCorrectCpu on the application marks a CPU collection in progress, so a second
				// call does not start another one while it is set.
				if(_isCorrectCpu  && !_app.isCorrectCpu){
					_app.isCorrectCpu = true;
					
					MonitorModel _monitor = new MonitorModel(_context);
					
					EntityCollection _resultMonitor = _monitor.monitor( (new Date()).getTime() );
					
					MonitorModel _modelMonitor = new MonitorModel(_context);

					_modelMonitor.insert(_resultMonitor);
					
					_app.isCorrectCpu = false;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			// The flag is cleared on failure as well, otherwise one exception would block CPU
			// collection for the rest of the process.
			_app.isCorrectCpu = false;
		}
		
		
	}
	
	/**
	 * Battery情報のINSERT
	 * @param daoBatteryInfo
	 * @throws Exception 
	 */
	private void insert(BatteryInfoDao daoBatteryInfo) throws Exception {
		
		// isLogging currently always returns true, so every changed reading reaches the database.
		if(isLogging())
		{
			setDeviceInfo(daoBatteryInfo);
			super.insert(daoBatteryInfo);
			
			// Pruning runs after every insert, so the table never keeps rows older than the
			// retention setting for longer than one insert.
			deleteCapacityOver();
		}
		
	}
	
	/**
	 * 容量を超える場合は古いデータを削除
	 * @throws Exception 
	 */
	private void deleteCapacityOver()
			throws Exception {
		StringBuilder _sql = new StringBuilder();
		
		_sql.append(" DELETE FROM ");
		_sql.append("battery_info");
		_sql.append(" WHERE  ");
		
		
		// The retention period is kept as a string preference in days, defaulting to "3". A
		// non-numeric value throws NumberFormatException out of insert.
		int _day = Integer.valueOf( (PreferenceManager.getDefaultSharedPreferences(_context))
				.getString(
				_context.getString(R.string.ids_correct_log_capacity), "3") ).intValue();
		
		// The days are turned into a count of 24 per day and passed negated, e.g. 3 days gives 72
		// and then -72. Rows whose date is at or before the returned value are deleted.
		int _correctHours = _day * 24;
		long _firstTime = DateUtil.getDayFirstSec(_correctHours* -1  );
		
		_sql.append(" ( ");
		_sql.append("date");
		_sql.append("<=");
		_sql.append(_firstTime);
		_sql.append(" ) ");
		
		_db.delete(_sql);
	}
	
	
	/**
	 * 日付、デバイス情報のEntityに対して設定
	 * @param daoBatteryInfo
	 */
	private void setDeviceInfo(BatteryInfoDao daoBatteryInfo){
		
		Date now = new Date();
		// The date is stored in milliseconds, which the second-level matching in getBatteryInfo
		// relies on.
		daoBatteryInfo.setDate(now.getTime());
		
		//language
		daoBatteryInfo.setLocaleLang(
				_context.getResources().getConfiguration().locale.getLanguage()
				);
		daoBatteryInfo.setLocaleCountry(
				_context.getResources().getConfiguration().locale.getCountry()
				);
		
		//画面ON/OFF
		PowerManager _pow = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);
		if(_pow.isScreenOn()){
			daoBatteryInfo.setScreenOn(1);			
		}else{
			daoBatteryInfo.setScreenOn(0);			
		}
		
		//OS
		daoBatteryInfo.setOS(android.os.Build.VERSION.RELEASE);
		
		//Android ID
		String _android_id = Settings.Secure.getString(_context.getContentResolver(),
                Settings.Secure.ANDROID_ID); 
		// The Android ID is stored in the Imei field.
		daoBatteryInfo.setImei(_android_id);
		
		// model
		daoBatteryInfo.setModel(Build.MODEL);
		
		//ここからは設定による
		
		//常駐アプリの数を取得 
		boolean _isCorrect = getPreferenceInstance().getBoolean(_context.getString(R.string.ids_correct_log_item_stand_app_num), true);
		// Zero is written first, so a disabled or failed collection stores 0 rather than an unset
		// value.
		daoBatteryInfo.setStandApp(0);
		
		
		if(_isCorrect){
			try {
				List<android.app.ActivityManager.RunningAppProcessInfo> _lstRunTask = Manager.getRunnningTask(_context);
				
				if(_lstRunTask == null){
					_lstRunTask = new ArrayList<android.app.ActivityManager.RunningAppProcessInfo>();
				}
				
				StringBuilder apps = new StringBuilder();
				int appCnt = 0;
				// Processes whose name is not an installed package are skipped and not counted.
				// Labels are tab-separated. For example, three processes with one unknown give a
				// count of 2 and "A\tB".
				for (android.app.ActivityManager.RunningAppProcessInfo app : _lstRunTask) {
					try {
						ApplicationInfo applicationInfo = _context.getPackageManager().getApplicationInfo(app.processName, 0);

						if(apps.length() > 0){
							apps.append("\t");
						}
						apps.append( (String) _context.getPackageManager().getApplicationLabel(applicationInfo));
						appCnt++;
					} catch (PackageManager.NameNotFoundException e) {
						continue;
					}
				}
				daoBatteryInfo.setStandApp(appCnt);
				daoBatteryInfo.setStandAppList(apps.toString());
			}catch (Exception ex) {
				LogWriter.error(ex);
			}
		}
		
		
		
		//常駐サービスを取得 
		_isCorrect = getPreferenceInstance().getBoolean(_context.getString(R.string.ids_correct_log_item_stand_service_num), true);
		daoBatteryInfo.setStandService(0);
		
		
		if(_isCorrect){
			List<android.app.ActivityManager.RunningServiceInfo> _serviceInf = Manager.getRunningServiceInfo(_context);
			
			if(_serviceInf == null){
				_serviceInf = new ArrayList<android.app.ActivityManager.RunningServiceInfo>();
			}
			
			StringBuilder serviceName = new StringBuilder();
			
			int serviceCnt = 0;
			// Only started services are listed. A service whose package lookup fails is neither
			// counted nor listed.
			for (android.app.ActivityManager.RunningServiceInfo serviceInfo : _serviceInf) {
				if(serviceInfo.started){
					String serviceNm = null;
					try {
						serviceNm = (String) _context.getPackageManager().getApplicationLabel(
									_context.getPackageManager().getApplicationInfo(serviceInfo.service.getPackageName(), 0));
						serviceCnt++;
					}catch (PackageManager.NameNotFoundException e) {
						LogWriter.error(e);
						continue;
					}
					if(serviceName.length() > 0){
						serviceName.append("\t");
					}
					serviceName.append(serviceNm);
				}
			}
			daoBatteryInfo.setStandService(serviceCnt);
			daoBatteryInfo.setStandServiceList(serviceName.toString());
		}
		
		
		
		
		//空きメモリ
		_isCorrect = getPreferenceInstance().getBoolean(_context.getString(R.string.ids_correct_log_item_free_memory), true);
		daoBatteryInfo.setFreeMemory(0);
		if(_isCorrect){
			daoBatteryInfo.setFreeMemory( Manager.getFreeMemoryDouble(_context));
		}
		
		//アプリの起動
		if(getPreferenceInstance().getBoolean(_context.getString(R.string.ids_correct_log_item_use_app), true)){
			String _currentActivity = "";
			// Only the top task is asked for. The front app name stays empty when nothing is
			// running or the label lookup fails.
			List< ActivityManager.RunningTaskInfo > _lstRunTask = Manager.getRunningTaskInfo(_context, 1);
			if(!_lstRunTask.isEmpty() && _lstRunTask.get(0).numRunning > 0){
				try{
					PackageManager _pkgManager = _context.getPackageManager();
					ApplicationInfo _topAppInfo;
					_topAppInfo = _pkgManager.getApplicationInfo(_lstRunTask.get(0).topActivity.getPackageName(), 0);
					_currentActivity = (String) _pkgManager.getApplicationLabel(_topAppInfo);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			daoBatteryInfo.setFrontAppName(_currentActivity);
		}
		
		
		
		//WIFI、3G
		ConnectivityManager cm = null;
		// The 3G and WiFi flags are only ever set to 1 here. When a network is not connected or
		// the lookup fails, they keep whatever the DAO already holds.
		try{
			cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(getPreferenceInstance().getBoolean(_context.getString(R.string.ids_correct_log_item_3g), true)){
				// Check for connectivity 3G
				NetworkInfo _network3g = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (_network3g != null && _network3g.getState() == NetworkInfo.State.CONNECTED) {
					daoBatteryInfo.setUse3G(1);
				}
			}
			
			if(getPreferenceInstance().getBoolean(_context.getString(R.string.ids_correct_log_item_wifi), true)){
				//wifi
				NetworkInfo.State _networkWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				if (_networkWifi == NetworkInfo.State.CONNECTED) {
					daoBatteryInfo.setUseWifi(1);
				}
			}
		}catch(Exception e){
			//do nothing
		}
		
		
		
		
		//GPSが起動しているか
		daoBatteryInfo.setUseGps(0);
		if(getPreferenceInstance().getBoolean(_context.getString(R.string.ids_correct_log_item_gps), true)){
			try{
				// GPS counts as used when the allowed providers list contains "gps". A null value
				// ends in the catch, leaving 0.
				String _locationProviders = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
				if( _locationProviders.indexOf("gps", 0)>=0 ){
					daoBatteryInfo.setUseGps(1);
				}
				
			}catch(Exception e){
				
			}
		}
		

		
		//bluetooth
		if(getPreferenceInstance().getBoolean(_context.getString(R.string.ids_correct_log_item_bt), true)){
			try{
				ContentResolver cr = _context.getContentResolver();
				// getInt without a default throws when the setting is absent. The exception is
				// caught and the Bluetooth field is left unset.
				int _bluetoothOn = Settings.Secure.getInt(cr, Settings.Secure.BLUETOOTH_ON);
				daoBatteryInfo.setUseBlueTooth(_bluetoothOn);
			}catch(Exception e){
				
			}
		}
		
		//backlight
		if(getPreferenceInstance().getBoolean(_context.getString(R.string.ids_correct_log_item_backlight), true)){
			try {
	            int _current = 0;
	            _current = Settings.System.getInt(_context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
	            // Brightness from 0 to 255 is scaled to a percentage and truncated, e.g. 128 gives
	            // 50 and 255 gives 100.
	            _current = (int) ( _current / 255.0 * 100.0 );
	            daoBatteryInfo.setBacklight(_current);
	        } catch (Exception e) {
	        	
	        }
		}
		
	}
	
	
	/**
	 * item->Dao
	 * @param intent
	 * @return
	 */
	public BatteryInfoDao intentToDao(Intent intent) {
		BatteryInfoDao dao = new BatteryInfoDao();
		
		// Missing extras fall back to the UNKNOWN constants or to 0.
		dao.setStatus( intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN ));
		dao.setLevel( intent.getIntExtra(BatteryManager.EXTRA_LEVEL,  0 ) );
		dao.setHealth( intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN ));
		dao.setIconSmall( intent.getIntExtra(BatteryManager.EXTRA_ICON_SMALL, 0) );
		// Unlike the other extras, a missing plugged value defaults to AC rather than to an
		// unknown or zero value.
		dao.setPlugged( intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC ));
		dao.setVoltage( intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) );
		dao.setTemperature( intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0 ));
		
		return dao;
	}
	
	/**
	 * 通知を全て消す
	 */
	public void stopNotification(){
		if(_noticeManager == null){
			_noticeManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// cancelAll removes every notification this app has posted, not only notification_id.
		_noticeManager.cancelAll();
	}
	
	/**
	 * 通知の更新（アイコン種別は設定から）
	 * @param daoBatteryInfo
	 */
	public void updateNotification(BatteryInfoDao daoBatteryInfo){
		updateNotification(-1, daoBatteryInfo);
	}
	
	/**
	 * 通知の更新
	 * @param iconType -1の場合は設定値を使う
	 * @param daoBatteryInfo
	 */
	private void updateNotification(int iconType, BatteryInfoDao daoBatteryInfo){
		// -1 means "read the icon type from preferences". That preference is stored as a string,
		// defaulting to "0" (black).
		if(iconType == -1){
			iconType = Integer.valueOf(getPreferenceInstance().getString(_context.getString(R.string.ids_icon_type), "0"));
		}
		
		if(daoBatteryInfo != null){
			int _iconRid = getBatteryIcon(iconType, daoBatteryInfo.getLevel());
			
			_noticeManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
			_notice = new Notification(_iconRid, _context.getString(R.string.starting_status), System.currentTimeMillis());
			
			// When the status bar option is off, a notification already showing under this id is
			// removed.
			if(!getPreferenceInstance().getBoolean(_context.getString(R.string.ids_visible_status), true)){
				//ステータスバーに表示しない
				_noticeManager.cancel(notification_id);
			}else{
				Intent _notificationIntent = new Intent(_context, BatteryActivity.class);
				PendingIntent _contentIntent = PendingIntent.getActivity(_context, 0, _notificationIntent, 0);
				
				// ONGOING_EVENT keeps the notification from being cleared by the user while it is
				// shown.
				_notice.flags = Notification.FLAG_ONGOING_EVENT;
				
				String _title = _context.getString(R.string.status_title);
				// The title format receives the level and the formatted temperature, both as
				// strings.
				_title = String.format(_title, String.valueOf(daoBatteryInfo.getLevel()),
						String.valueOf(daoBatteryInfo.getTempFormat(_context)));
				
				_notice.setLatestEventInfo(_context, _title, _context.getString(R.string.status_msg), _contentIntent);
				_noticeManager.notify(notification_id, _notice);
			}
		}
	}
	
	/**
	 * アイコン種別を指定して通知を更新
	 * @param iconType
	 */
	public void updateIcon(String iconType){
		if(_app != null){
			// A non-numeric icon type throws NumberFormatException. Nothing is drawn if no battery
			// info has been stored yet.
			updateNotification(Integer.valueOf(iconType).intValue(), _app.getCurrentBatteryInfo());
		}
	}
	
	/**
	 * 現在のバッテリー情報で通知を更新
	 */
	public void updateNotification(){
		if(_app != null){
			updateNotification(_app.getCurrentBatteryInfo());
		}
	}
	
	/**
	 * アイコン種別とレベルからアイコンを取得
	 * @param iconType 0:黒 それ以外:白
	 * @param level
	 * @return
	 */
	private int getBatteryIcon(int iconType, int level){
		int icon;
		// Type 0 selects the black icons; any other value selects the white ones.
		if(iconType == 0){
			icon = getBatteryIcon_b(level);
		}else{
			icon = getBatteryIcon_w(level);
		}
		return icon;
	}
	
	/**
	 * 白アイコン
	 * @param level
	 * @return
	 */
	private int getBatteryIcon_w(int level){
		// The fallback is the black full icon. Any level outside 1 to 100, including the 0 used
		// when the extra is missing, shows sts_level_100 in both variants.
		int icon = R.drawable.sts_level_100;
		switch(level){
			case 1: icon = R.drawable.sts_level_1_w; break;
			case 2: icon = R.drawable.sts_level_2_w; break;
			case 3: icon = R.drawable.sts_level_3_w; break;
			case 4: icon = R.drawable.sts_level_4_w; break;
			case 5: icon = R.drawable.sts_level_5_w; break;
			case 6: icon = R.drawable.sts_level_6_w; break;
			case 7: icon = R.drawable.sts_level_7_w; break;
			case 8: icon = R.drawable.sts_level_8_w; break;
			case 9: icon = R.drawable.sts_level_9_w; break;
			case 10: icon = R.drawable.sts_level_10_w; break;
			case 11: icon = R.drawable.sts_level_11_w; break;
			case 12: icon = R.drawable.sts_level_12_w; break;
			case 13: icon = R.drawable.sts_level_13_w; break;
			case 14: icon = R.drawable.sts_level_14_w; break;
			case 15: icon = R.drawable.sts_level_15_w; break;
			case 16: icon = R.drawable.sts_level_16_w; break;
			case 17: icon = R.drawable.sts_level_17_w; break;
			case 18: icon = R.drawable.sts_level_18_w; break;
			case 19: icon = R.drawable.sts_level_19_w; break;
			case 20: icon = R.drawable.sts_level_20_w; break;
			case 21: icon = R.drawable.sts_level_21_w; break;
			case 22: icon = R.drawable.sts_level_22_w; break;
			case 23: icon = R.drawable.sts_level_23_w; break;
			case 24: icon = R.drawable.sts_level_24_w; break;
			case 25: icon = R.drawable.sts_level_25_w; break;
			case 26: icon = R.drawable.sts_level_26_w; break;
			case 27: icon = R.drawable.sts_level_27_w; break;
			case 28: icon = R.drawable.sts_level_28_w; break;
			case 29: icon = R.drawable.sts_level_29_w; break;
			case 30: icon = R.drawable.sts_level_30_w; break;
			case 31: icon = R.drawable.sts_level_31_w; break;
			case 32: icon = R.drawable.sts_level_32_w; break;
			case 33: icon = R.drawable.sts_level_33_w; break;
			case 34: icon = R.drawable.sts_level_34_w; break;
			case 35: icon = R.drawable.sts_level_35_w; break;
			case 36: icon = R.drawable.sts_level_36_w; break;
			case 37: icon = R.drawable.sts_level_37_w; break;
			case 38: icon = R.drawable.sts_level_38_w; break;
			case 39: icon = R.drawable.sts_level_39_w; break;
			case 40: icon = R.drawable.sts_level_40_w; break;
			case 41: icon = R.drawable.sts_level_41_w; break;
			case 42: icon = R.drawable.sts_level_42_w; break;
			case 43: icon = R.drawable.sts_level_43_w; break;
			case 44: icon = R.drawable.sts_level_44_w; break;
			case 45: icon = R.drawable.sts_level_45_w; break;
			case 46: icon = R.drawable.sts_level_46_w; break;
			case 47: icon = R.drawable.sts_level_47_w; break;
			case 48: icon = R.drawable.sts_level_48_w; break;
			case 49: icon = R.drawable.sts_level_49_w; break;
			case 50: icon = R.drawable.sts_level_50_w; break;
			case 51: icon = R.drawable.sts_level_51_w; break;
			case 52: icon = R.drawable.sts_level_52_w; break;
			case 53: icon = R.drawable.sts_level_53_w; break;
			case 54: icon = R.drawable.sts_level_54_w; break;
			case 55: icon = R.drawable.sts_level_55_w; break;
			case 56: icon = R.drawable.sts_level_56_w; break;
			case 57: icon = R.drawable.sts_level_57_w; break;
			case 58: icon = R.drawable.sts_level_58_w; break;
			case 59: icon = R.drawable.sts_level_59_w; break;
			case 60: icon = R.drawable.sts_level_60_w; break;
			case 61: icon = R.drawable.sts_level_61_w; break;
			case 62: icon = R.drawable.sts_level_62_w; break;
			case 63: icon = R.drawable.sts_level_63_w; break;
			case 64: icon = R.drawable.sts_level_64_w; break;
			case 65: icon = R.drawable.sts_level_65_w; break;
			case 66: icon = R.drawable.sts_level_66_w; break;
			case 67: icon = R.drawable.sts_level_67_w; break;
			case 68: icon = R.drawable.sts_level_68_w; break;
			case 69: icon = R.drawable.sts_level_69_w; break;
			case 70: icon = R.drawable.sts_level_70_w; break;
			case 71: icon = R.drawable.sts_level_71_w; break;
			case 72: icon = R.drawable.sts_level_72_w; break;
			case 73: icon = R.drawable.sts_level_73_w; break;
			case 74: icon = R.drawable.sts_level_74_w; break;
			case 75: icon = R.drawable.sts_level_75_w; break;
			case 76: icon = R.drawable.sts_level_76_w; break;
			case 77: icon = R.drawable.sts_level_77_w; break;
			case 78: icon = R.drawable.sts_level_78_w; break;
			case 79: icon = R.drawable.sts_level_79_w; break;
			case 80: icon = R.drawable.sts_level_80_w; break;
			case 81: icon = R.drawable.sts_level_81_w; break;
			case 82: icon = R.drawable.sts_level_82_w; break;
			case 83: icon = R.drawable.sts_level_83_w; break;
			case 84: icon = R.drawable.sts_level_84_w; break;
			case 85: icon = R.drawable.sts_level_85_w; break;
			case 86: icon = R.drawable.sts_level_86_w; break;
			case 87: icon = R.drawable.sts_level_87_w; break;
			case 88: icon = R.drawable.sts_level_88_w; break;
			case 89: icon = R.drawable.sts_level_89_w; break;
			case 90: icon = R.drawable.sts_level_90_w; break;
			case 91: icon = R.drawable.sts_level_91_w; break;
			case 92: icon = R.drawable.sts_level_92_w; break;
			case 93: icon = R.drawable.sts_level_93_w; break;
			case 94: icon = R.drawable.sts_level_94_w; break;
			case 95: icon = R.drawable.sts_level_95_w; break;
			case 96: icon = R.drawable.sts_level_96_w; break;
			case 97: icon = R.drawable.sts_level_97_w; break;
			case 98: icon = R.drawable.sts_level_98_w; break;
			case 99: icon = R.drawable.sts_level_99_w; break;
			case 100: icon = R.drawable.sts_level_100_w; break;
			default: break;
		}
		return icon;
	}
	
	/**
	 * 黒アイコン
	 * @param level
	 * @return
	 */
	private int getBatteryIcon_b(int level){
		// Any level outside 1 to 100, including 0, keeps sts_level_100.
		int icon = R.drawable.sts_level_100;
		switch(level){
			case 1: icon = R.drawable.sts_level_1; break;
			case 2: icon = R.drawable.sts_level_2; break;
			case 3: icon = R.drawable.sts_level_3; break;
			case 4: icon = R.drawable.sts_level_4; break;
			case 5: icon = R.drawable.sts_level_5; break;
			case 6: icon = R.drawable.sts_level_6; break;
			case 7: icon = R.drawable.sts_level_7; break;
			case 8: icon = R.drawable.sts_level_8; break;
			case 9: icon = R.drawable.sts_level_9; break;
			case 10: icon = R.drawable.sts_level_10; break;
			case 11: icon = R.drawable.sts_level_11; break;
			case 12: icon = R.drawable.sts_level_12; break;
			case 13: icon = R.drawable.sts_level_13; break;
			case 14: icon = R.drawable.sts_level_14; break;
			case 15: icon = R.drawable.sts_level_15; break;
			case 16: icon = R.drawable.sts_level_16; break;
			case 17: icon = R.drawable.sts_level_17; break;
			case 18: icon = R.drawable.sts_level_18; break;
			case 19: icon = R.drawable.sts_level_19; break;
			case 20: icon = R.drawable.sts_level_20; break;
			case 21: icon = R.drawable.sts_level_21; break;
			case 22: icon = R.drawable.sts_level_22; break;
			case 23: icon = R.drawable.sts_level_23; break;
			case 24: icon = R.drawable.sts_level_24; break;
			case 25: icon = R.drawable.sts_level_25; break;
			case 26: icon = R.drawable.sts_level_26; break;
			case 27: icon = R.drawable.sts_level_27; break;
			case 28: icon = R.drawable.sts_level_28; break;
			case 29: icon = R.drawable.sts_level_29; break;
			case 30: icon = R.drawable.sts_level_30; break;
			case 31: icon = R.drawable.sts_level_31; break;
			case 32: icon = R.drawable.sts_level_32; break;
			case 33: icon = R.drawable.sts_level_33; break;
			case 34: icon = R.drawable.sts_level_34; break;
			case 35: icon = R.drawable.sts_level_35; break;
			case 36: icon = R.drawable.sts_level_36; break;
			case 37: icon = R.drawable.sts_level_37; break;
			case 38: icon = R.drawable.sts_level_38; break;
			case 39: icon = R.drawable.sts_level_39; break;
			case 40: icon = R.drawable.sts_level_40; break;
			case 41: icon = R.drawable.sts_level_41; break;
			case 42: icon = R.drawable.sts_level_42; break;
			case 43: icon = R.drawable.sts_level_43; break;
			case 44: icon = R.drawable.sts_level_44; break;
			case 45: icon = R.drawable.sts_level_45; break;
			case 46: icon = R.drawable.sts_level_46; break;
			case 47: icon = R.drawable.sts_level_47; break;
			case 48: icon = R.drawable.sts_level_48; break;
			case 49: icon = R.drawable.sts_level_49; break;
			case 50: icon = R.drawable.sts_level_50; break;
			case 51: icon = R.drawable.sts_level_51; break;
			case 52: icon = R.drawable.sts_level_52; break;
			case 53: icon = R.drawable.sts_level_53; break;
			case 54: icon = R.drawable.sts_level_54; break;
			case 55: icon = R.drawable.sts_level_55; break;
			case 56: icon = R.drawable.sts_level_56; break;
			case 57: icon = R.drawable.sts_level_57; break;
			case 58: icon = R.drawable.sts_level_58; break;
			case 59: icon = R.drawable.sts_level_59; break;
			case 60: icon = R.drawable.sts_level_60; break;
			case 61: icon = R.drawable.sts_level_61; break;
			case 62: icon = R.drawable.sts_level_62; break;
			case 63: icon = R.drawable.sts_level_63; break;
			case 64: icon = R.drawable.sts_level_64; break;
			case 65: icon = R.drawable.sts_level_65; break;
			case 66: icon = R.drawable.sts_level_66; break;
			case 67: icon = R.drawable.sts_level_67; break;
			case 68: icon = R.drawable.sts_level_68; break;
			case 69: icon = R.drawable.sts_level_69; break;
			case 70: icon = R.drawable.sts_level_70; break;
			case 71: icon = R.drawable.sts_level_71; break;
			case 72: icon = R.drawable.sts_level_72; break;
			case 73: icon = R.drawable.sts_level_73; break;
			case 74: icon = R.drawable.sts_level_74; break;
			case 75: icon = R.drawable.sts_level_75; break;
			case 76: icon = R.drawable.sts_level_76; break;
			case 77: icon = R.drawable.sts_level_77; break;
			case 78: icon = R.drawable.sts_level_78; break;
			case 79: icon = R.drawable.sts_level_79; break;
			case 80: icon = R.drawable.sts_level_80; break;
			case 81: icon = R.drawable.sts_level_81; break;
			case 82: icon = R.drawable.sts_level_82; break;
			case 83: icon = R.drawable.sts_level_83; break;
			case 84: icon = R.drawable.sts_level_84; break;
			case 85: icon = R.drawable.sts_level_85; break;
			case 86: icon = R.drawable.sts_level_86; break;
			case 87: icon = R.drawable.sts_level_87; break;
			case 88: icon = R.drawable.sts_level_88; break;
			case 89: icon = R.drawable.sts_level_89; break;
			case 90: icon = R.drawable.sts_level_90; break;
			case 91: icon = R.drawable.sts_level_91; break;
			case 92: icon = R.drawable.sts_level_92; break;
			case 93: icon = R.drawable.sts_level_93; break;
			case 94: icon = R.drawable.sts_level_94; break;
			case 95: icon = R.drawable.sts_level_95; break;
			case 96: icon = R.drawable.sts_level_96; break;
			case 97: icon = R.drawable.sts_level_97; break;
			case 98: icon = R.drawable.sts_level_98; break;
			case 99: icon = R.drawable.sts_level_99; break;
			case 100: icon = R.drawable.sts_level_100; break;
			default: break;
		}
		return icon;
	}
	
	
	/**
	 * 更新の有効を決める
	 * @param intent
	 * @return
	 */
	private boolean isValidUpdate(Intent intent){
		// Valid only when the interval check passes and the application accepts the level from the
		// intent.
		boolean isValid = false;
		
		//設定時間以上の間隔があるか
		if(
				isValidInterval(intent)
			){
			
			BatteryApplication _app = (BatteryApplication) _context.getApplicationContext();
			if(_app!=null){
				isValid = _app.isCorrectLevel(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
			}
			
		}
		
		return isValid;
	}
	
	/**
	 * Preferenceのインスタンスの取得
	 * @return
	 */
	private SharedPreferences getPreferenceInstance(){
		// The default preferences are fetched once and cached for the life of this instance.
		if(_pref != null){
			return _pref;
		}else{
			_pref = PreferenceManager.getDefaultSharedPreferences(_context);
			return _pref;
		}
	}
	
	private boolean isValidInterval(Intent intent){
		return true;
	}
	
	/**
	 * ログを記録するか
	 * @return
	 */
	private boolean isLogging(){
		return true;
	}
	
	/**
	 * バッテリーの残量を取得する
	 * @param intent
	 * @return
	 */
	private int getBatteryLevel(Intent intent){
		return intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
	}
	
	/**
	 * 全てのログを取得
	 * @return
	 */
	public EntityCollection selectAllOrder(){
		return super.selectAllOrder(new BatteryInfoDao(), "date");
	}
	
	/**
	 * 件数指定の場合
	 * @param intCount
	 * @return
	 */
	public EntityCollection selectOrder(int intCount){
		return super.selectOrder(new BatteryInfoDao(), "date",intCount);
	}
	
	/**
	 * 件数指定の場合
	 * @param intCount
	 * @return
	 */
	public EntityCollection selectOrder(String columnName, int intCount){
		return super.selectOrder(new BatteryInfoDao(), columnName,intCount);
	}

	/**
	 * ログ数のカウント
	 * @return
	 */
	public int getLogCount(){
		return super.selectCount("battery_info");
	}

	
	/**
	 * 送信せずに残っているデータをサーバに送信する
	 */
	public void postBattery(UserDao userDao) throws NetworkErrorException, IOException
	{
		
		
		//ネット接続チェック
		DeviceUtil device = new DeviceUtil(_context);
		// The connection is checked before any rows are read, so no data is selected when offline.
		if( !device.isConnect() ){
			//接続がない場合は終了			
			throw new NetworkErrorException();
		}
		
		//送信データ取得
		EntityCollection sendData = selectPostData();
		// With nothing unsent, the method returns without posting or updating flags.
		if(sendData== null || sendData.count() ==0 ){
			return;
		}
		
		// The batch is capped by checking cnt before it is incremented. Rows with cnt 0 through
		// 100 are added, so one call sends at most 101 rows.
		int max = 100;
		int cnt = 0;
		PostBatteryInfo _post = new PostBatteryInfo(_context);
		
		ArrayList<BatteryInfoDao> _sendList = new ArrayList<BatteryInfoDao>();
		for(Map.Entry<String, Entity> entity:sendData.getRowCollection()){
			if(cnt > max) 
			{
				break;
			}else{
				
				_sendList.add((BatteryInfoDao) entity.getValue());
				
			}
			cnt++;
		}
		
		// The sent flags are set only after post returns. If post throws, the rows keep send_net=0
		// and are picked up again on the next call.
		_post.post(_sendList,userDao);

		//送信済みのフラグ更新
		updatePostData(_sendList);
		
		
		
	}
	
	/**
	 * 送信済みのフラグを更新します。
	 */
	private void updatePostData(BatteryInfoDao batteryInfo)
	{
		StringBuilder _sql = new StringBuilder();
		//更新処理
		_sql.append(" UPDATE ");
		_sql.append("battery_info");
		_sql.append(" SET ");
		_sql.append("send_net");
		_sql.append(" =1 ");
		
		//条件
		_sql.append(" WHERE  ");
		_sql.append("send_net");
		_sql.append("=");
		_sql.append("0");
		_sql.append(" AND  ");
		
		_sql.append("date");
		_sql.append("=\"");
		_sql.append(batteryInfo.getDate());
		_sql.append("\"");
		
		_sql.append(";");
		
		
		try{
			_db.update(_sql);			
		}catch(Exception e){
			LogWriter.error(e);
		}
	}
	
	
	/**
	 * 送信済みのフラグを更新します。
	 */
	private void updatePostData(ArrayList<BatteryInfoDao> batteryInfos)
	{
		StringBuilder _sql = new StringBuilder();
		//更新処理
		_sql.append(" UPDATE ");
		_sql.append("battery_info");
		_sql.append(" SET ");
		_sql.append("send_net");
		_sql.append(" =1 ");
		
		//条件
		_sql.append(" WHERE  ");
		_sql.append("send_net");
		_sql.append("=");
		_sql.append("0");
		_sql.append(" AND  ");
		_sql.append(" (  ");
		
		// Rows are matched by their date value, joined with OR. postBattery only passes a
		// non-empty list, since it returns early when nothing is unsent.
		StringBuilder _where = new StringBuilder();
		for(BatteryInfoDao batteryDao:batteryInfos){
			if(_where.length() > 0){
				_where.append(" OR  ");
			}
			_where.append("date");
			_where.append("=\"");
			_where.append(batteryDao.getDate());
			_where.append("\"");
		}
		
		_sql.append( _where.toString() );
		
		_sql.append(" )  ");
		_sql.append(";");
		
		// Update failures are logged, not thrown, so a failed flag update leaves those rows to be
		// sent again.
		try{
			_db.update(_sql);			
		}catch(Exception e){
			LogWriter.error(e);
		}
	}
	
	
	
	
	
	/**
	 * 送信してないデータを取得
	 */
	private EntityCollection selectPostData(){

		StringBuilder _sql = new StringBuilder();
		
		_sql.append(" SELECT * FROM ");
		_sql.append("battery_info");
		_sql.append(" WHERE  ");
		_sql.append("send_net");
		_sql.append("=");
		_sql.append("0");
		
		// Unsent rows are read newest first by auto_no, so when the batch cap applies, the newest
		// rows go first.
		_sql.append(" ORDER BY  ");
		_sql.append("auto_no");
		_sql.append(" DESC  ");
		
		_sql.append(";");
		
		return _db.select(_sql, new BatteryInfoDao());
	}
	
	
	/**
	 * Postされたグループ内のバッテリー情報を取得
	 * 
	 * @param attr
	 * @param selfUserDao
	 * @return
	 * @throws NetworkErrorException
	 * @throws IOException
	 */
	public EntityCollection requestBattery(AttributeDao attr, UserDao selfUserDao) throws NetworkErrorException, IOException {
		
		//ネット接続チェック
		DeviceUtil device = new DeviceUtil(_context);
		// No request is made when offline; the caller gets NetworkErrorException instead.
		if( !device.isConnect() ){
			//接続がない場合は終了			
			throw new NetworkErrorException();
		}
		
		
		RequestBatteryInfo req = new RequestBatteryInfo(_context);
		return req.getList(attr,selfUserDao);
	}

	/**
	 * Postされたグループ内のバッテリー情報を取得
	 * 
	 * @param attr
	 * @param selfUserDao
	 * @return
	 * @throws NetworkErrorException
	 * @throws IOException
	 */
	public EntityCollection requestBatteryUserGroup(AttributeDao attr, UserDao selfUserDao) throws NetworkErrorException, IOException {
		
		//ネット接続チェック
		DeviceUtil device = new DeviceUtil(_context);
		// No request is made when offline; the caller gets NetworkErrorException instead.
		if( !device.isConnect() ){
			//接続がない場合は終了			
			throw new NetworkErrorException();
		}
		
		
		RequestBatteryInfo req = new RequestBatteryInfo(_context);
		return req.getUserGroup(attr, selfUserDao);
	}
	
	/**
	 * バッテリーの詳細を取得
	 * @throws NetworkErrorException 
	 * @throws IOException 
	 */
	public EntityCollection requestBatteryDetail(AttributeDao attr, UserDao selfUserDao) throws NetworkErrorException, IOException 
	{
		RequestBatteryInfo req = new RequestBatteryInfo(_context);
		return req.getDetail(attr, selfUserDao);
	}

	/**
	 * ServerからのLangCountryの取得
	 * @throws NetworkErrorException 
	 * @throws IOException 
	 */
	public EntityCollection requestLocales(UserDao selfUserDao,AttributeDao attr) throws NetworkErrorException, IOException 
	{
		RequestBatteryInfo req = new RequestBatteryInfo(_context);
		// The URL must be set before get. Without attr, the request is sent with an empty
		// parameter string.
		req.setUrl("http://api.example/sbattery/rest/get_locale.php");

		String _param = "";
		
		if(attr!=null){
			_param = URLEncodedUtils.format(attr.getDetailNameValuePair(_context), "UTF-8");
		}
		
		return req.get(_param, selfUserDao);
	}
	
	/**
	 * ServerからのModelの取得
	 * @throws NetworkErrorException 
	 * @throws IOException 
	 */
	public EntityCollection requestModels(UserDao selfUserDao,AttributeDao attr) throws NetworkErrorException, IOException 
	{
		RequestBatteryInfo req = new RequestBatteryInfo(_context);
		// The URL must be set before get. Without attr, the request is sent with an empty
		// parameter string.
		req.setUrl("http://api.example/sbattery/rest/get_models.php");
		
		String _param = "";
		if(attr!=null){
			_param = URLEncodedUtils.format(attr.getDetailNameValuePair(_context), "UTF-8");
		}
				
		
		return req.get(_param, selfUserDao);
	}
	
	
	/**
	 * 指定日以内
	 * 
	 * @param attribute
	 * @return
	 */
	public EntityCollection selectDayRnage(AttributeDao attribute) {
		EntityCollection result = null;
		
		// The range runs from the first second of the day given by the filter to the last second
		// of the current day.
		long startSec = DateUtil.getDayFirstSec( attribute.getFilterDay() );
		long endSec = DateUtil.getDayLastSec(0);
		
		result = selectDayRange(startSec,endSec,attribute);
		
		return result;
	}
	
	/**
	 * 時間の範囲を持ってくる
	 * @param startSec
	 * @param endSec
	 * @return
	 */
	private EntityCollection selectDayRange(long startSec,long endSec,AttributeDao attribute)
	{
		StringBuilder _sql = new StringBuilder();
		
		// Only these columns are read. Other fields of the returned BatteryInfoDao objects keep
		// their defaults.
		_sql.append(" SELECT ");
		
		//必要な項目だけ取り出す
		_sql.append(" " );
		_sql.append("date");
		_sql.append(",");
		_sql.append("status");
		_sql.append(",");
		_sql.append("level");
		_sql.append(",");
		_sql.append("temperature");
		
		_sql.append(",");
		_sql.append("auto_no");
		
		//空きメモリ
		_sql.append(",");
		_sql.append("free_memory");
		
		//WIFI
		_sql.append(",");
		_sql.append("use_wifi");
		
		//BLUETOOTH
		_sql.append(",");
		_sql.append("use_bluetooth");
		
		//3G
		_sql.append(",");
		_sql.append("use_3g");
		
		//バックライト
		_sql.append(",");
		_sql.append("backlight");
		
		//フロントアプリ
		_sql.append(",");
		_sql.append("front_app_name");
		
		//画面ON/OFF
		_sql.append(",");
		_sql.append("is_screen_on");
		
		//GPS使用
		_sql.append(",");
		_sql.append("use_gps");
		
		
		//stand app
		_sql.append(",");
		_sql.append("stand_app");
		_sql.append(",");
		_sql.append("stand_service");
		_sql.append(",");
		_sql.append("stand_service_name_list");
		_sql.append(",");
		_sql.append("stand_app_name_list");
		
		_sql.append(" "  );
		
		
		_sql.append("  FROM ");
		_sql.append("battery_info");
		_sql.append(" WHERE  ");
		
		_sql.append(" ( ");
		_sql.append(" ( ");
		_sql.append("date");
		_sql.append(">=");
		_sql.append(startSec);
		_sql.append(" ) ");
		
		_sql.append(" AND ");
		
		_sql.append(" ( ");
		_sql.append("date");
		_sql.append("<=");
		_sql.append(endSec);
		_sql.append(" ) ");
		_sql.append(" ) ");
		
		
		// Each filter appends its own leading AND after the bracketed date range, so the date
		// clause has to come first.
		buildSqlFilterStatus(_sql, attribute);
		
		buildSqlFilter3g(_sql, attribute);
		buildSqlFilterWifi(_sql, attribute);
		buildSqlFilterBlueTooth(_sql, attribute);
		buildSqlFilterGps(_sql, attribute);
		
		_sql.append(" ORDER BY  ");
		_sql.append("date");
		_sql.append(" DESC  ");
		// Only the 200 newest rows in the range are returned.
		_sql.append(" limit 200  ");
		
		_sql.append(";");
		
		
		return _db.select(_sql, new BatteryInfoDao());
	}

	/**
	 * GPSをフィルタする
	 * @param _sql
	 * @param attribute
	 */
	private void buildSqlFilterGps(StringBuilder _sql, AttributeDao attribute) {
		
		// The filter codes are 0 for no filter, 1 for rows with the flag set to 1, and 2 for rows
		// with it set to 0. The same scheme is used for 3G, WiFi and Bluetooth.
		if(attribute.getFilterGps()!= AttributeDao.FILTER_ALL ){
			_sql.append(" AND ");
			if ( attribute.getFilterGps() == AttributeDao.FILTER_ON  )
			{
				_sql.append("use_gps");
				_sql.append(" = ");
				_sql.append("1");
				
			}else if( attribute.getFilterGps()== AttributeDao.FILTER_OFF ){
				_sql.append("use_gps");
				_sql.append(" = ");
				_sql.append("0");
			}
		}
	}

	
	private void buildSqlFilter3g(StringBuilder _sql, AttributeDao attribute) {
		
		if(attribute.getFilter3G()!= AttributeDao.FILTER_ALL ){
			_sql.append(" AND ");
			if ( attribute.getFilter3G()== AttributeDao.FILTER_ON  )
			{
				_sql.append("use_3g");
				_sql.append(" = ");
				_sql.append("1");
				
			}else if( attribute.getFilter3G()== AttributeDao.FILTER_OFF ){
				_sql.append("use_3g");
				_sql.append(" = ");
				_sql.append("0");
			}
		}
	}
	
	private void buildSqlFilterWifi(StringBuilder _sql,
			AttributeDao attribute) {
		
		if(attribute.getFilterWifi()!= AttributeDao.FILTER_ALL ){
			_sql.append(" AND ");
			
			if ( attribute.getFilterWifi()== AttributeDao.FILTER_ON  )
			{
				_sql.append("use_wifi");
				_sql.append(" = ");
				_sql.append("1");
				
			}else if( attribute.getFilterWifi()== AttributeDao.FILTER_OFF ){
				_sql.append("use_wifi");
				_sql.append(" = ");
				_sql.append("0");
			}
		}
	}

	
	private void buildSqlFilterBlueTooth(StringBuilder _sql,
			AttributeDao attribute) {
		
		if(attribute.getFilterBlueTooth()!= AttributeDao.FILTER_ALL ){
			_sql.append(" AND ");
			
			if ( attribute.getFilterBlueTooth()== AttributeDao.FILTER_ON  )
			{
				_sql.append("use_bluetooth");
				_sql.append(" = ");
				_sql.append("1");
				
			}else if( attribute.getFilterBlueTooth()== AttributeDao.FILTER_OFF ){
				_sql.append("use_bluetooth");
				_sql.append(" = ");
				_sql.append("0");
			}
		}
	}

	private void buildSqlFilterStatus(StringBuilder _sql,
			AttributeDao attribute) {
		if(attribute.getFilterBatteryStatus()!= AttributeDao.FILTER_STATUS_ALL ){
			
			_sql.append(" AND ");
			// Filter 1 keeps BatteryManager statuses 3 and 4 (discharging, not charging). Filter 2
			// keeps 2 and 5 (charging, full).
			if ( attribute.getFilterBatteryStatus()== AttributeDao.FILTER_STATUS_BATTERY  )
			{
				_sql.append(" ( ");
				_sql.append("status");
				_sql.append(" = ");
				_sql.append(BatteryManager.BATTERY_STATUS_NOT_CHARGING);
				
				_sql.append(" OR ");
				
				_sql.append("status");
				_sql.append(" = ");
				_sql.append(BatteryManager.BATTERY_STATUS_DISCHARGING);
				_sql.append(" ) ");
				
			}else if( attribute.getFilterBatteryStatus()== AttributeDao.FILTER_STATUS_CHARGE ){
				_sql.append(" ( ");
				_sql.append("status");
				_sql.append(" = ");
				_sql.append(BatteryManager.BATTERY_STATUS_CHARGING);
				
				_sql.append(" OR ");
				
				_sql.append("status");
				_sql.append(" = ");
				_sql.append(BatteryManager.BATTERY_STATUS_FULL);
				_sql.append(" ) ");
			}
		}
	}
	
	
	/**
	 * バッテリーレベルからBatteryInfoのEntityを取得する
	 * @param level
	 * @return
	 */
	public BatteryInfoDao getBatteryInfo(double level,long date){
		BatteryInfoDao current = null;
		
		StringBuilder _sql = new StringBuilder();
		
		_sql.append(" SELECT * FROM ");
		_sql.append("battery_info");
		_sql.append(" WHERE  ");
		
		
		
		int startLevel = (int) level;
		int endLevel = (int) Math.ceil(level);
		
		
		_sql.append(" ( ");
		_sql.append("date" + "=" + date );
		_sql.append(" ) ");
		
		_sql.append(" AND ");
		
		_sql.append(" ( ");
		_sql.append( startLevel );
		_sql.append("<=");
		_sql.append("level");
		_sql.append(" AND ");
		_sql.append("level");
		_sql.append("<=");
		_sql.append( endLevel );
		_sql.append(" ) ");
		_sql.append(";");
		
		EntityCollection result =  _db.select(_sql, new BatteryInfoDao());
		
		
		if(result!=null && result.count()>0){
			current = (BatteryInfoDao) result.get(0);
		}
		
		
		return current;
	}
	
	/**
	 * 取得済みの一覧から日時（秒単位）が一致するBatteryInfoのEntityを取得する
	 * @param date
	 * @return
	 */
	public BatteryInfoDao getBatteryInfo(EntityCollection _result,double level,long date){
		BatteryInfoDao current = null;
		
		
		for(Map.Entry<String, Entity> entry:_result.getRowCollection()){
			BatteryInfoDao dao = (BatteryInfoDao) entry.getValue();
			
			// Dates are stored in milliseconds, so both sides are cut to whole seconds before
			// comparing. For example, 1234567 and 1234999 both give 1234 and match. The first
			// match in iteration order is returned, or null if none matches.
			if( (dao.getDate()/1000) == (date/1000) ){
				current = dao;
				break;
			}
			
		}
		
		return current;
	}
	
	/**
	 * After this, any method here that uses _db will fail with a NullPointerException.
	 */
	public void destory(){
		_db = null;
	}
}

/*
 * Main settings screen built from R.xml.preference, which routes preference clicks to log
 * deletion, user editing, share settings and the passcode screen, and pushes display changes to
 * BatteryController. loadView looks up the preferences and drops the online category in the
 * stand-alone build, and loadListener then attaches listeners to them, so the two must run in that
 * order. The online actions need a local user ID: isLoginUser and showShareSetting check the
 * network, show a consent dialog, create a random ID and then re-invoke the original action.
 * Temperature, icon and status-visibility changes reach updateBattery through a SharedPreferences
 * listener held only between onResume and onPause, and CPU logging changes restart
 * ReceiveManageService.
 */
package net.calretor.share.battery.view.preference;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.widget.Toast;

import net.calretor.framework.app.view.ViewHelper;
import net.calretor.framework.system.Manager;
import net.calretor.framework.util.DeviceUtil;
import net.calretor.framework.util.StringUtil;
import net.calretor.framework.view.DialogUtil;
import net.calretor.share.battery.BatteryApplication;
import net.calretor.share.battery.R;
import net.calretor.share.battery.controller.BatteryController;
import net.calretor.share.battery.dao.UserDao;
import net.calretor.share.battery.interfaces.Callback;
import net.calretor.share.battery.model.RequestUser;
import net.calretor.share.battery.model.UserModel;
import net.calretor.share.battery.service.ReceiveManageService;
import net.calretor.share.battery.view.PasscodeActivity;
import net.calretor.share.battery.view.UserEditActivity;

/**
 * 設定Activity
 */
public class SettingActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	// リクエストコード
	private static int REQUEST_USER_EDIT = 3;
	// アプリケーション
	BatteryApplication _app = null;

	/*
	 * コンポーネント
	 */
	PreferenceScreen _psDeleteLog = null;
	PreferenceScreen _psShareSetting = null;
	PreferenceScreen _psListSetting = null;
	PreferenceScreen _psPassCodeSetting = null;
	PreferenceScreen _psUserSetting = null;

	// 修正の履歴適用
	CheckBoxPreference _cbAllCorrect = null;
	// バッテリアイコン表示状態
	CheckBoxPreference _cbVisibleStatus = null;

	// アイコンタイプ
	ListPreference _lstIconType = null;
	ListPreference _lstTempType = null;

	/**
	 * 生成イベント
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// View読み込み
		addPreferencesFromResource(R.xml.preference);
		// アプリケーション
		this._app = (BatteryApplication) getApplicationContext();
		// View読み込み
		this.loadView();
		// リスナ登録
		this.loadListener();
	}

	/**
	 * 画面読込
	 */
	private void loadView() {
		// 各コンポーネント
		this._psDeleteLog = (PreferenceScreen) findPreference(getString(R.string.ids_correct_delete));
		// The keys come from string resources and must name preferences of these exact types in
		// R.xml.preference; a missing key leaves null, which loadListener then dereferences.
		this._psListSetting = (PreferenceScreen) findPreference(getString(R.string.ids_list_setting));
		this._psShareSetting = (PreferenceScreen) findPreference(getString(R.string.ids_share_setting));
		this._psPassCodeSetting = (PreferenceScreen) findPreference(getString(R.string.ids_passcode_setting));
		this._psUserSetting = (PreferenceScreen) findPreference(getString(R.string.ids_user_setting));
		this._cbAllCorrect = (CheckBoxPreference) findPreference(getString(R.string.ids_correct_log_item_all));
		this._lstIconType = (ListPreference) findPreference(getString(R.string.ids_icon_type));
		this._lstTempType = (ListPreference) findPreference(getString(R.string.ids_temperature_type));
		this._cbVisibleStatus = (CheckBoxPreference) findPreference(getString(R.string.ids_visible_status));
		
		// 単独版ではオンライン設定を除く
		if(BatteryApplication.isAloneVersion(getPackageName())){
			PreferenceScreen preferenceScreen= this.getPreferenceScreen();
			preferenceScreen.removePreference(findPreference("OnlinePreferenceCategory"));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return for REQUEST_USER_EDIT continues to the passcode flow; if that
		// flow throws, a network error alert is shown and this screen is closed.
		if (resultCode == RESULT_OK
				&& requestCode == SettingActivity.REQUEST_USER_EDIT) {
			// ユーザー登録もしくはログイン後
			try {
				//パスコード設定を表示
				this.showPassCode();
			} catch (Exception e) {
				DialogUtil.showAlert(this, R.string.network_connect_error_title,
						R.string.network_connect_error);
				this.finish();
			}
		}		
	}

	/**
	 * リスナ設定
	 */
	private void loadListener() {
		// イベントリスナ設定
		this._psDeleteLog.setOnPreferenceClickListener(this);
		this._psShareSetting.setOnPreferenceClickListener(this);
		this._psPassCodeSetting.setOnPreferenceClickListener(this);
		this._psUserSetting.setOnPreferenceClickListener(this);
		this._cbAllCorrect.setOnPreferenceChangeListener(this);
		this._lstIconType.setOnPreferenceChangeListener(this);
		this._lstTempType.setOnPreferenceChangeListener(this);
		//バージョン情報
		PreferenceScreen psAboutAppVersion = (PreferenceScreen) findPreference("ps_about_app_version");
		// The version summary is filled in once, when the screen is created.
		psAboutAppVersion.setSummary(Manager
				.getAppVersion(getApplicationContext()));
		PreferenceScreen psAboutAppOtherApp = (PreferenceScreen) findPreference("ps_about_app_other_app");
		psAboutAppOtherApp
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {						
						// Opens the developer's store listing in whatever app handles ACTION_VIEW
						// for the URL; returning false leaves the click unconsumed.
						Uri url = Uri
								.parse("http://play.google.com/store/apps/developer?id=ExampleDeveloper");
						Intent intent = new Intent(Intent.ACTION_VIEW, url);
						startActivity(intent);
						return false;
					};
				});
		PreferenceScreen psAboutAppContact = (PreferenceScreen) findPreference("ps_about_app_tweet");
		psAboutAppContact
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showAboutTwitter();
						return false;
					};
				});
		//Cycle設定
		ListPreference lpCpuCycle = (ListPreference) findPreference(getString(R.string.ids_correct_log_item_cpu_sec));
		// Changing the CPU cycle setting stops and then starts ReceiveManageService; returning
		// true lets the new value be stored.
		lpCpuCycle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				//サービス再起動
				Intent i = new Intent(SettingActivity.this, ReceiveManageService.class);
				stopService(i);
				startService(i);
				return true;
			};
		});	
		// The CPU logging checkbox restarts the service the same way.
		CheckBoxPreference cbCpuCycle = (CheckBoxPreference) findPreference(getString(R.string.ids_correct_log_item_cpu));
		cbCpuCycle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				//サービス再起動
				Intent i = new Intent(SettingActivity.this, ReceiveManageService.class);
				stopService(i);
				startService(i);
				return true;
			};
		});	
	}
	
	/**
	 * Twitter表示
	 */
	private void showAboutTwitter(){
		// Item 0 opens the profile page, and any other item posts through ViewHelper.tweet with an
		// empty message and the app's store URL; the dialog is dismissed after either branch.
		DialogUtil.showSelectDialog(this,R.array.twitter_type, R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0){
					Uri url = Uri
							.parse("https://twitter.com/example_developer");
					Intent intent = new Intent(Intent.ACTION_VIEW, url);
					startActivity(intent);
				}else{
					//Twitter投稿
					String msg = "";
					String url = "https://play.google.com/store/apps/details?id=net.example.sharebattery";
					ViewHelper.tweet(getApplicationContext(), msg, url);
				}
				dialog.dismiss();
			}
		});	
	}

	/**
	 * クリックイベント
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Each screen is matched by identity against the fields from loadView; returning false
		// leaves the click unconsumed.
		if (preference == this._psDeleteLog) {
			// ログの削除
			this.deleteLog();
		} else if (preference == this._psUserSetting) {
			// ユーザー設定
			this.showUserSetting();
		} else if (preference == this._psShareSetting) {
			this.showShareSetting();
		} else if (preference == this._psPassCodeSetting) {
			// パスコード設定
			this.showPassCode();
		}

		return false;
	}

	/**
	 * パスコード設定
	 */
	private void showPassCode() {
		// When no "passcode" is stored, the code is fetched for the current user and saved to the
		// default preferences before PasscodeActivity is opened; when one is already stored, the
		// activity opens straight away.
		UserModel modelUser = new UserModel(getApplicationContext());

		// プリファレンス取得
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		if (preferences.getString("passcode", "").equals("")) {
			// パスコード未登録
			// ログインしていない場合はそのままログイン呼ぶ
			if (!this.isLoginUser(new Callback.OnCallback() {
				@Override
				public void result(Bundle bundle) {
					showPassCode();
				}

				@Override
				public void errord(Exception ex) {
				}
			})) {
				return;
			}

			UserDao currentUser = null;
			try {
				// Looked up with an empty UserDao as the condition. An exception is only printed,
				// and PasscodeActivity is not opened.
				currentUser = modelUser.selectUser(new UserDao());
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// パスコード取得
			RequestUser requestUser = new RequestUser(getApplicationContext());
			// An empty passcode ends the flow here, so nothing is stored and PasscodeActivity is
			// not opened.
			String passCode = requestUser.getPassCode(currentUser.getUserId());
			if (StringUtil.isEmpty(passCode)) {
				return;
			}
			// プリファレンス登録
			SharedPreferences mpreferences = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = mpreferences.edit();

			// A failure while committing is ignored and PasscodeActivity still opens.
			try {
				editor.putString("passcode", passCode);
				editor.commit();
			} catch (Exception e) {
			}
		}

		Intent passcodeActivity = new Intent(this, PasscodeActivity.class);
		startActivity(passcodeActivity);
	}
	
	/**
	 * 有効なログインユーザーか確認する
	 * @param callback ユーザーID作成後に呼ぶコールバック
	 * @return ログインユーザーがいる場合true
	 */
	private boolean isLoginUser(final Callback.OnCallback callback) {
		// 共有データユーザー取得
		final UserModel modelUser = new UserModel(getApplicationContext());

		// True means a user exists and the caller may go on now; false means the caller must stop,
		// because either a no-network alert was shown or a consent dialog is open and the callback
		// will run later.
		if (!modelUser.isEmpty()) {
			// ログインユーザーが居る
			return true;
		}
		// ネットワーク確認
		DeviceUtil device = new DeviceUtil(getApplicationContext());
		if (!device.isConnect()) {
			DialogUtil.showAlert(SettingActivity.this,
					R.string.network_connect_error_title,
					R.string.network_connect_error);
			return false;
		}
		// The dialog does not block, so false is returned before the user answers; the listener
		// creates a random user ID and calls callback.result(null), but a creation failure only
		// shows an alert and skips the callback, and errord is never called here.
		DialogUtil.showConfirm(this, R.string.consent_title,
				R.string.consent_summary, R.string.accept_ok,
				R.string.accept_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// ユーザーIDを新規作成
							modelUser.createRandomUserId();
						} catch (Exception e) {
							DialogUtil
									.showAlert(
											SettingActivity.this,
											R.string.network_connect_error_title,
											R.string.network_connect_error);
							return;
						}
						callback.result(null);
					}
				});
		return false;
	}
	
	/**
	 * Performs the same gate as isLoginUser, written inline: with no user ID and a network
	 * connection, consent leads to a new random ID and then a fresh call of this method, which
	 * repeats the check with a new UserModel before opening ShareSettingActivity.
	 */
	private void showShareSetting(){
		final UserModel modelUser = new UserModel(getApplicationContext());
		if (modelUser.isEmpty()) {				
			// ネットワーク確認
			DeviceUtil device = new DeviceUtil(getApplicationContext());
			if (!device.isConnect()) {
				DialogUtil.showAlert(SettingActivity.this,
						R.string.network_connect_error_title,
						R.string.network_connect_error);
			} else {
				DialogUtil.showConfirm(this, R.string.consent_title,
						R.string.consent_summary, R.string.accept_ok,
						R.string.accept_no, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// ユーザーIDを新規作成
									modelUser.createRandomUserId();
								} catch (Exception e) {
									DialogUtil
											.showAlert(
													SettingActivity.this,
													R.string.network_connect_error_title,
													R.string.network_connect_error);
									return;
								}
								// 共有設定表示
								showShareSetting();
							}
						});
			}
		} else {
			Intent nextActivity = new Intent(SettingActivity.this,
							ShareSettingActivity.class);
			startActivity(nextActivity);
		}
	}

	/**
	 * ログの削除
	 */
	private void deleteLog() {
		// Deletion runs only from the confirm dialog's listener; on success the application's
		// refresh flag is set to true, while a failure shows the exception message and leaves the
		// flag alone.
		DialogUtil.showConfirm(SettingActivity.this, R.string.info,
				R.string.remove_all_log_confirm, R.string.ok, R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// データベース
						BatteryController controller = new BatteryController(
								getApplicationContext());
						try {
							// 全ログの削除
							controller.removeAll();
							DialogUtil.showToast(getBaseContext(),
									getString(R.string.info_delete_all), Toast.LENGTH_SHORT,
									Gravity.BOTTOM);
							_app.setRefresh(true);
						} catch (Exception e) {
							DialogUtil.showToast(getBaseContext(),
									getString(R.string.alert_delete_fail)
											+ e.getMessage(), Toast.LENGTH_SHORT, Gravity.BOTTOM);
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 有効変更時イベント
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// newValue is turned into text and parsed, so "true" gives true and any other text gives
		// false; setAllCorrect then checks or unchecks the ten detail logging checkboxes, each of
		// which must exist in the XML.
		if (preference == this._cbAllCorrect) {
			Boolean isUse = Boolean.valueOf(String.valueOf(newValue));
			this.setAllCorrect(isUse);
		} else if (preference == this._lstIconType) {
			// アイコンタイプ変更
			this.changeIconType(String.valueOf(newValue));
		}

		// Returning true for every preference lets each change be stored.
		return true;
	}

	/**
	 * アイコンタイプ変更
	 * @param iconType 変更するアイコンタイプ
	 */
	private void changeIconType(String iconType) {
		// データベース
		BatteryController con = new BatteryController(getApplicationContext());
		// The new value is passed directly because onPreferenceChange runs before the preference
		// is stored; the SharedPreferences callback for the same key later also calls
		// updateBattery.
		con.updateBatteryIcon(iconType);
	}

	/**
	 * レジューム
	 */
	@Override
	protected void onResume() {
		// Registered here and removed in onPause, so changes made while the screen is not in the
		// foreground are not seen by this listener.
		super.onResume();
		// リスナ登録
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * ポーズ
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// リスナ削除
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * 詳細表示設定を変更
	 * @param isCorrect
	 */
	private void setAllCorrect(Boolean isCorrect) {
		((CheckBoxPreference) findPreference(getString(R.string.ids_correct_log_item_backlight)))
				.setChecked(isCorrect);
		((CheckBoxPreference) findPreference(getString(R.string.ids_correct_log_item_wifi)))
				.setChecked(isCorrect);
		((CheckBoxPreference) findPreference(getString(R.string.ids_correct_log_item_3g)))
				.setChecked(isCorrect);
		((CheckBoxPreference) findPreference(getString(R.string.ids_correct_log_item_bt)))
				.setChecked(isCorrect);
		((CheckBoxPreference) findPreference(getString(R.string.ids_correct_log_item_gps)))
				.setChecked(isCorrect);
		((CheckBoxPreference) findPreference(getString(R.string.ids_correct_log_item_free_memory)))
				.setChecked(isCorrect);
		((CheckBoxPreference) findPreference(getString(R.string.ids_correct_log_item_use_app)))
				.setChecked(isCorrect);
		((CheckBoxPreference) findPreference(getString(R.string.ids_correct_log_item_stand_app_num)))
				.setChecked(isCorrect);
		((CheckBoxPreference) findPreference(getString(R.string.ids_correct_log_item_stand_service_num)))
				.setChecked(isCorrect);
		((CheckBoxPreference) findPreference(getString(R.string.ids_correct_log_item_cpu)))
				.setChecked(isCorrect);

	}

	/**
	 * プリファレンス変更イベント
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		// Temperature type, icon type and status visibility each lead to the same updateBattery
		// call; any other key is ignored.
		if (key.equals(getString(R.string.ids_temperature_type))) {
			// データベース
			BatteryController con = new BatteryController(
					getApplicationContext());
			con.updateBattery();
		} else if (key.equals(getString(R.string.ids_icon_type))) {
			// データベース
			BatteryController con = new BatteryController(
					getApplicationContext());
			con.updateBattery();
		} else if (key.equals(getString(R.string.ids_visible_status))) {
			// データベース
			BatteryController con = new BatteryController(
					getApplicationContext());
			con.updateBattery();
		}
	}
	
	/**
	 * ユーザー設定表示
	 */
	private void showUserSetting(){
		// Opens UserEditActivity at once when a user ID exists; otherwise the callback calls this
		// method again after an ID has been created.
		if (this.isLoginUser(new Callback.OnCallback() {
			@Override
			public void result(Bundle bundle) {
				showUserSetting();
			}
			
			@Override
			public void errord(Exception ex) {
			}
		})) {
			startActivity(new Intent(this, UserEditActivity.class));
		}
	}
}

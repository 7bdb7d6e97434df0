/*
 * Data-sharing settings screen built from R.xml.share_preference. Only the share-all checkbox gets
 * a listener, and toggling it sets the nine per-item sharing checkboxes to the same state. Every
 * change is accepted.
 */
package net.calretor.share.battery.view.preference;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import net.calretor.share.battery.BatteryApplication;
import net.calretor.share.battery.R;

/**
 * データ共有の設定
 */
public class ShareSettingActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

	// アプリケーション
	BatteryApplication _app = null;
	// 共有ユーザ設定
	PreferenceScreen _psUserSetting = null;
	// データ共有設定
	CheckBoxPreference _cbAllShare = null;

	// 生成イベント
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// View読み込み
		addPreferencesFromResource(R.xml.share_preference);
		// アプリケーション
		this._app = (BatteryApplication) getApplicationContext();
		// View読み込み
		this.loadView();
		// リスナ登録
		this.loadListener();
	}

	// 画面読込
	private void loadView() {
		// Only this preference is looked up, and loadListener dereferences it, so its key must
		// exist in share_preference.
		this._cbAllShare = (CheckBoxPreference) findPreference(getString(R.string.ids_share_log_item_all));
	}
	//リスナ設定
	private void loadListener() {
		// イベントリスナ設定
		this._cbAllShare.setOnPreferenceChangeListener(this);
	}

	//クリックイベント
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returning false leaves any click unconsumed.
		return false;
	}
	//有効変更時イベント
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The value is turned into text and parsed, so "true" gives true and anything else gives
		// false; the parse runs for any preference, but only the share-all box uses it.
		Boolean isUse = Boolean.valueOf(String.valueOf(newValue));
		if (preference == this._cbAllShare) {
			// Sets the backlight, wifi, 3g, bt, gps, free_memory, use_app, stand_app_num and
			// stand_service_num share checkboxes to the new state; each key must resolve to a
			// CheckBoxPreference.
			this.setAllShare(isUse);
		}
		// Returning true lets the share-all value itself be stored along with the item boxes.
		return true;
	}
	// 詳細表示設定を変更
	private void setAllShare(Boolean isShare) {
		((CheckBoxPreference) findPreference(getString(R.string.ids_share_log_item_backlight)))
				.setChecked(isShare);
		((CheckBoxPreference) findPreference(getString(R.string.ids_share_log_item_wifi)))
				.setChecked(isShare);
		((CheckBoxPreference) findPreference(getString(R.string.ids_share_log_item_3g)))
				.setChecked(isShare);
		((CheckBoxPreference) findPreference(getString(R.string.ids_share_log_item_bt)))
				.setChecked(isShare);
		((CheckBoxPreference) findPreference(getString(R.string.ids_share_log_item_gps)))
				.setChecked(isShare);
		((CheckBoxPreference) findPreference(getString(R.string.ids_share_log_item_free_memory)))
				.setChecked(isShare);
		((CheckBoxPreference) findPreference(getString(R.string.ids_share_log_item_use_app)))
				.setChecked(isShare);
		((CheckBoxPreference) findPreference(getString(R.string.ids_share_log_item_stand_app_num)))
				.setChecked(isShare);
		((CheckBoxPreference) findPreference(getString(R.string.ids_share_log_item_stand_service_num)))
				.setChecked(isShare);
	}
}

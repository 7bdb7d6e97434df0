/*
 * Shows a fixed explanation and the passcode saved under the default preferences key "passcode",
 * read once on create; an absent value shows as an empty label.
 */
package net.calretor.share.battery.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import net.calretor.share.battery.R;

/**
 * パスコード表示
 * SettingActivity.showPassCode がプリファレンス "passcode" に保存したパスコードを表示する
 */
public class PasscodeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, or both findViewById lookups return null.
		setContentView(R.layout.passcode);

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		((TextView) findViewById(R.id.lblText)).setText(R.string.passcode_config_summary);
		((TextView) findViewById(R.id.lblPasscode)).setText(preferences.getString("passcode", ""));
	}
}

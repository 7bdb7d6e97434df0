/*
 * Base activity extended by the app's screens. It provides a title-less window, a
 * BatteryController and the application object. It also handles a footer whose visibility is
 * stored in shared preferences, and an options menu with settings and exit. A short back press
 * finishes the activity, and a long one asks to stop the service and end the process. Exits go
 * through exitActivity, which may confirm first, then stops ReceiveManageService and finishes. A
 * confirmed exit sets isKillProcess so onDestroy kills the process. Analytics sessions start and
 * stop unless isAloneVersion returns true for the package name.
 */
package net.calretor.share.battery.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.google.analytics.tracking.android.EasyTracker;

import net.calretor.framework.view.DialogUtil;
import net.calretor.share.battery.BatteryApplication;
import net.calretor.share.battery.R;
import net.calretor.share.battery.controller.BatteryController;
import net.calretor.share.battery.service.ReceiveManageService;
import net.calretor.share.battery.view.preference.SettingActivity;

/**
 * 個々におけるアクティビティの親クラス
 * 
 * 
 */
public class BatteryActivityBase extends Activity {

	/*
	 * :Constant Values
	 */
	protected static int REQUEST_SETTING = 6;

	/**
	 * Only MENU_ID_CONFIG and MENU_ID_EXIT are added in onCreateOptionsMenu; the MENU_ID_MENU_OPEN
	 * case in onOptionsItemSelected is reached only if a subclass adds that item.
	 */
	protected static final int MENU_ID_MENU_OPEN = 2;
	protected static final int MENU_ID_BATTERY = 3;
	protected static final int MENU_ID_CPU = 4;
	protected static final int MENU_ID_FILTER = 7;

	private static final int MENU_ID_CONFIG = 5;
	private static final int MENU_ID_EXIT = 6;

	protected BatteryController _controller = null;
	protected BatteryApplication _app = null;

	/**
	 * Set only by the confirm dialog's OK handler; when true, onDestroy kills the process.
	 */
	protected boolean isKillProcess = false;

	/*
	 * 画面作成時処理
	 * 
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// アクションバーなしの設定
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		_controller = new BatteryController(getApplicationContext());
		_app = (BatteryApplication) getApplication();

	}

	private void resumeView() {

		// フッターメニュー初期化
		initBottomMenu();

	}

	/**
	 * フッターメニュー初期化処理
	 */
	private void initBottomMenu() {

		// -1.フッター表示部分　関連変数取得
		View bottomMenu = findViewById(R.id.llFooter);

		// Screens whose layout has no llFooter skip the preference lookup; when the setting is
		// missing, the footer shows.
		if (bottomMenu == null)
			return;

		boolean isVisible = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean(
				getString(R.string.ids_visible_bottom_menu), true);

		if (isVisible)
			bottomMenu.setVisibility(View.VISIBLE);
		else
			bottomMenu.setVisibility(View.GONE);

	}

	private void changeBottomMenuSetting() {

		// -1.フッター表示部分　関連変数取得
		View bottomMenu = findViewById(R.id.llFooter);

		boolean isVisibleBottomeMenuSetting = false;

		// Toggles the stored value: a missing or hidden footer saves true and a visible one saves
		// false, then initBottomMenu applies it.
		if (bottomMenu == null || bottomMenu.getVisibility() != View.VISIBLE)
			isVisibleBottomeMenuSetting = true;

		else
			isVisibleBottomeMenuSetting = false;

		 // 設定保存
		 SharedPreferences.Editor edit =
		 PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		 edit.putBoolean(getString(R.string.ids_visible_bottom_menu),
		 isVisibleBottomeMenuSetting);
		 edit.commit();

		// フッターメニュー初期化
		initBottomMenu();

	}

	/**
	 * アプリ終了時処理
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// アプリ終了
		if (isKillProcess) {
			// Runs after super.onDestroy, so the lifecycle call completes before the process ends.
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		// ガベージコレクターへの強制
		System.gc();
	}

	/*
	 * : options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// 設定画面表示
		menu.add(0, MENU_ID_CONFIG, 0, getString(R.string.config)).setIcon(
				R.drawable.gear);

		// 終了
		menu.add(0, MENU_ID_EXIT, 0, getString(R.string.exit)).setIcon(
				R.drawable.close);

		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i = null;
		boolean ret = false;
		switch (item.getItemId()) {

		/* MENU_ID_MENU_OPEN menu bottom menu */
		case MENU_ID_MENU_OPEN:

			changeBottomMenuSetting();

			ret = true;
			break;

		case MENU_ID_CONFIG:
			// 設定画面の表示
			i = new Intent(this, SettingActivity.class);
			startActivityForResult(i, REQUEST_SETTING);

			ret = true;
			break;
		case MENU_ID_EXIT:
			// 終了

			// メインアクティビティの終了
			exitActivity(true, false);

			ret = true;
			break;

		default:
			// 戻り値としてsuperの呼び出しを行う
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {

		boolean ret = true;
		// 本体のボタンによるアプリケーション終了
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// A long back press always asks first and uses the long-press wording; it returns true
			// so the press counts as handled.
			exitActivity(true, true);
		} else {
			ret = super.onKeyLongPress(keyCode, event);
		}

		return ret;
	}

	/**
	 * With isConfirm false the exit happens at once without setting isKillProcess, so the process
	 * keeps running; isLongPress only picks the dialog message.
	 */
	protected void exitActivity(boolean isConfirm, boolean isLongPress) {
		if (isConfirm) {

			int msgRid = R.string.exit_confirm;
			if (isLongPress) {
				msgRid = R.string.exit_confirm_long_press;
			}

			DialogUtil.showConfirm(this, R.string.info, msgRid, R.string.ok,
					R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Activity終了のフラグセット
							isKillProcess = true;

							// Activity終了
							exitActivity();

						}
					});

		} else {
			// Activity終了
			exitActivity();
		}
	}

	/**
	 * Stopping the service runs its onDestroy, which cancels the correction alarm and unregisters
	 * the battery receiver.
	 */
	private void exitActivity() {

		// サービス終了
		Intent i = new Intent(this, ReceiveManageService.class);
		stopService(i);

		// アプリ終了
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 本体のボタンによるアプリケーション終了: tracked here and finished on release in onKeyUp,
		// so that a held key reaches onKeyLongPress first
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			event.startTracking();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// A release after a long press comes canceled, the long press having asked to exit.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
			finish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	// End: options menu

	@Override
	protected void onResume() {

		// Runs on every resume, so a footer setting changed elsewhere takes effect when the user
		// returns to this screen.
		resumeView();

		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each activityStart here is paired with activityStop in onStop under the same check.
		if (!BatteryApplication.isAloneVersion(getPackageName()))
			EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// End the analytics session.
		if (!BatteryApplication.isAloneVersion(getPackageName()))
			EasyTracker.getInstance(this).activityStop(this);
	}
}

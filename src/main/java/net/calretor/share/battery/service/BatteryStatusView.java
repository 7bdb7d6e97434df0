/*
 * Shows the battery level in a small floating system-alert window drawn over other apps, and lets
 * the user drag it after a long press. The window is built lazily: the first update runs create,
 * which adds it to the WindowManager, and later updates only change the text and re-apply the
 * layout parameters. A long press on the text toggles edit mode. While edit mode is on, touch
 * moves reposition the window under the finger. clean removes the window, and an exception during
 * a drag also calls it.
 */
package net.calretor.share.battery.service;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.calretor.framework.view.DialogUtil;
import net.calretor.share.battery.R;
import net.calretor.share.battery.dao.BatteryInfoDao;

/**
 * 充放電中アイコン表示クラス
 *
 */
public class BatteryStatusView implements OnTouchListener {

	Context _context = null;
	WindowManager _windowManager = null;
	DisplayMetrics _monitorInfo = null;
	LinearLayout _rootLayout = null;
	LayoutParams _statusLayoutParams = null;

	TextView txtStatus = null;

	boolean isEditMode = false;

	/**
	 * Screen metrics are read once here and kept in _monitorInfo, from which create sizes and
	 * places the window.
	 */
	public BatteryStatusView(Context context) {
		_context = context;

		// WindowManagerのインスタンスを生成
		_windowManager = (WindowManager) _context
				.getSystemService(Context.WINDOW_SERVICE);
		// 画面モニタ情報取得
		DisplayMetrics dm = new DisplayMetrics();
		_windowManager.getDefaultDisplay().getMetrics(dm);
		_monitorInfo = dm;

	}

	public void update(BatteryInfoDao batteryDao) {
		// txtStatus serves as the created flag; create must run first because updateViewLayout
		// needs _rootLayout already added to the window manager.
		if (txtStatus == null) {
			create();
		}

		txtStatus.setText(String.valueOf(batteryDao.getLevel()));
		_windowManager.updateViewLayout(_rootLayout, _statusLayoutParams);

	}

	public void create() {

		txtStatus = new TextView(_context);

		LinearLayout.LayoutParams layImg = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layImg.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

		txtStatus.setLayoutParams(layImg);
		txtStatus.setText("Test");
		txtStatus.setTextSize(12);
		txtStatus.setTypeface(Typeface.DEFAULT_BOLD);
		txtStatus.setGravity(Gravity.CENTER);
		txtStatus.setTextColor(Color.WHITE);

		txtStatus.setBackgroundResource(R.drawable.battery_full);

		txtStatus.setVisibility(View.VISIBLE);
		txtStatus.setTag("");

		_statusLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Touches outside the window pass to the windows behind it, the window never takes key
		// focus, and it may extend past the screen edges.
		_statusLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| LayoutParams.FLAG_NOT_FOCUSABLE;
		_statusLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		_statusLayoutParams.width = 38;
		// Example: on an 800-pixel-tall screen the window is 840 pixels high.
		_statusLayoutParams.height = _monitorInfo.heightPixels + 40; // アイコン日幅による縦サイズ
		_statusLayoutParams.format = PixelFormat.TRANSLUCENT;
		_statusLayoutParams.alpha = 1;

		_statusLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		// Half the screen width, e.g. 480 / 2 = 240, puts the window's left edge at the horizontal
		// centre.
		_statusLayoutParams.x = _monitorInfo.widthPixels / 2;
		_statusLayoutParams.y = -30; // magic value

		_rootLayout = new LinearLayout(_context);
		_rootLayout.setGravity(Gravity.CENTER);
		_rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		_rootLayout.addView(txtStatus);
		_rootLayout.setBackgroundColor(Color.GREEN);
		_rootLayout.setVisibility(View.VISIBLE);
		_windowManager.addView(_rootLayout, _statusLayoutParams);

		txtStatus.setOnTouchListener(this);

		// Each long press flips isEditMode, and a toast appears only when it turns on; returning
		// false leaves the event unconsumed.
		txtStatus.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (isEditMode) {
					isEditMode = false;
				} else {
					DialogUtil.showToast(_context, "Edit mode start");
					isEditMode = true;
				}

				return false;
			}
		});
		_windowManager.updateViewLayout(_rootLayout, _statusLayoutParams);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// 編集モード中のみタッチ処理を行う
		boolean isTouch = false;
		// onTouch returns false on every path, because onTouchStatusView always does, so the
		// view's own long-click detection still sees each event.
		if (v == txtStatus) {
			if (!isEditMode) {
				isTouch = false;
			} else {
				isTouch = onTouchStatusView(v, event);
			}
		}
		return isTouch;
	}

	private boolean onTouchStatusView(View v, MotionEvent motion) {

		try {
			if (motion.getAction() == MotionEvent.ACTION_DOWN) {

			} else if (motion.getAction() == MotionEvent.ACTION_MOVE) {
				// Moves within 300 ms of touch-down are skipped; e.g. down at 1000 ms and a move
				// at 1200 ms gives 200 < 300, so the window stays put.
				if ((motion.getEventTime() - motion.getDownTime()) < 300) {
					return false;
				} else {
					updateFingerView(motion);
				}

			} else if (motion.getAction() == MotionEvent.ACTION_OUTSIDE
					|| motion.getAction() == android.view.MotionEvent.ACTION_UP) {

			}
		} catch (Exception e) {
			clean();
		}
		return false;
	}

	public void clean() {

		try {
			// _windowManager is set in the constructor, so a null _rootLayout means create has not
			// run and there is no window to remove.
			if (_windowManager != null && _rootLayout != null) {
				_rootLayout.setVisibility(View.GONE);
				_windowManager.removeView(_rootLayout);
			}
		} catch (Exception e) {

		}
	}

	private void updateFingerView(MotionEvent motion) {
		if (_rootLayout != null) {
			// Centres the window on the finger horizontally, e.g. rawX 300 with width 38 gives x =
			// 300 - 19 = 281; with rawY 500, height 840 and a 20-pixel text height, y = 500 - (840
			// + 10) = -350.
			_statusLayoutParams.x = (int) (motion.getRawX() - _statusLayoutParams.width / 2.0);
			_statusLayoutParams.y = (int) (motion.getRawY() - (_statusLayoutParams.height + txtStatus.getHeight() / 2.0));

			_rootLayout.setVisibility(View.VISIBLE);
			if (_windowManager != null)
				_windowManager.updateViewLayout(_rootLayout, _statusLayoutParams);
		}
	}
}

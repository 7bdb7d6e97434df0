/*
 * Lets the user look up other users by name, narrowed by the locale and model filters kept in the
 * application attribute, and returns the chosen users to the calling activity. loadView reads both
 * filters to build the condition label. A search button click runs searchUser, which queries
 * BatteryController on a background task and hands the result to showSelectUser when it completes.
 * One match is returned at once, several are offered in a multi-choice dialog, and both paths end
 * in setResultUser, which puts an ArrayList of UserDao under "user_id" with RESULT_OK and
 * finishes; the close button finishes with RESULT_CANCELED.
 */
package net.calretor.share.battery.view.online;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import net.calretor.framework.app.data.entity.Entity;
import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.framework.util.AsyncListener;
import net.calretor.framework.util.AsyncUtil;
import net.calretor.framework.view.DialogUtil;
import net.calretor.share.battery.BatteryApplication;
import net.calretor.share.battery.R;
import net.calretor.share.battery.controller.BatteryController;
import net.calretor.share.battery.dao.UserDao;

/**
 * ユーザーフィルタリングActivity
 * 
 */
public class UserFilterActivity extends Activity implements
		View.OnClickListener {
	// アプリケーション
	BatteryApplication _app = null;
	// コントローラ
	BatteryController _controller = null;
	// 検索
	ImageButton _ibtnSearchUser = null;
	EditText _txtSearchUser = null;
	Button _btnClose = null;
	TextView _lblSearchUser = null;
	EntityCollection findUsers = null;

	/**
	 * 初期化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// レイアウト
		setContentView(R.layout.user_select);
		setTitle(R.string.user_name);
		// アプリケーションクラス生成
		this._app = (BatteryApplication) getApplication();
		// コントロール
		this._controller = new BatteryController(getApplicationContext());
		// ビュー読込
		this.loadView();

	}

	/**
	 * 各View読み込み
	 */
	private void loadView() {
		this._ibtnSearchUser = (ImageButton) findViewById(R.id.ibtnSearchUser);
		this._txtSearchUser = (EditText) findViewById(R.id.txtSearchUser);
		this._btnClose = (Button) findViewById(R.id.btnClose);
		this._lblSearchUser = (TextView) findViewById(R.id.lblSearchUserAndCondition);
		String filterLocale = this._app.getAttribute().getFilterLocale();
		String filterModel = this._app.getAttribute().getFilterModel();
		// The label is hidden only when both filters are empty; otherwise an empty filter is shown
		// as the all_filter text, so locale "JP" with model "" formats search_user_and_condition
		// with "JP" and the all_filter string.
		if (filterLocale.length() == 0 && filterModel.length() == 0) {
			this._lblSearchUser.setVisibility(View.GONE);
		} else {
			this._lblSearchUser.setVisibility(View.VISIBLE);
			if (filterLocale.length() == 0) {
				filterLocale = getString(R.string.all_filter);
			}
			if (filterModel.length() == 0) {
				filterModel = getString(R.string.all_filter);
			}
			String andCondition = String.format(
					getString(R.string.search_user_and_condition), filterLocale,
					filterModel);
			this._lblSearchUser.setText(andCondition);
		}
	}

	/**
	 * ボタンイベント
	 */
	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields set in loadView, so loadView must have
		// run before any click arrives.
		if (v == this._ibtnSearchUser) {
			// 検索
			this.searchUser();
		} else if (v == this._btnClose) {
			// 閉じる
			this.setResult(RESULT_CANCELED);
			this.finish();
		}
	}

	/**
	 * ユーザーを検索する
	 */
	private void searchUser() {
		// Cleared first so that a search which throws leaves null, and showSelectUser then reports
		// an empty result instead of showing the previous search's users.
		this.findUsers = null;
		AsyncListener listener = new AsyncListener() {
			@Override
			public boolean doInBackground() {
				try {
					// 入力されたユーザー名からカンマを除く
					String userName = _txtSearchUser.getText().toString()
							.trim();
					// Commas are stripped after trimming and the name is trimmed again when set on
					// the DAO, so " a,b " becomes "ab".
					userName = userName.replace(",", "");
					// ユーザー条件
					UserDao daoUser = new UserDao();
					daoUser.setUserName(userName.trim());
					daoUser.setLocaleCountry(_app.getAttribute()
							.getFilterLocale());
					daoUser.setModel(_app.getAttribute().getFilterModel());
					// ユーザ検索
					findUsers = _controller.searchUser(daoUser, _app
							.getAttribute());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// True is returned even when the search threw, so onPostExecute always reaches
				// showSelectUser and a failure appears as the empty-result toast.
				return true;
			}

			@Override
			public void onPostExecute(Boolean result) {
				// 対象選択
				if (result) {
					showSelectUser(findUsers);
				}
			}
		};
		AsyncUtil async = new AsyncUtil(this, listener, R.id.loading,
				R.layout.processing, R.drawable.status_back);
		async.run();
	}

	/**
	 * ユーザーの選択をする
	 */
	private void showSelectUser(EntityCollection findUsers) {
		// 取得データ判定
		if (findUsers == null || findUsers.count() < 1) {
			DialogUtil.showToast(UserFilterActivity.this,
					getString(R.string.alert_empty_search_user), Toast.LENGTH_SHORT,
					Gravity.BOTTOM);
		} else if (findUsers.count() == 1) {
			// A single match is returned without asking; setResultUser finishes the activity and
			// the toast is shown as it closes.
			setResultUser((UserDao) (findUsers.get(0)));
			DialogUtil.showToast(UserFilterActivity.this,
					getString(R.string.alert_search_user_one), Toast.LENGTH_SHORT,
					Gravity.BOTTOM);
		} else {
			// 複数対象選択
			String[] users = new String[findUsers.count()];
			// 選択をリスト化
			final ArrayList<UserDao> usersList = new ArrayList<UserDao>();
			int index = 0;
			// The label array and usersList are filled in the same iteration order, so the dialog
			// index "which" maps straight to usersList; each label reads name(locale/model), e.g.
			// "user1(Japan/X1)".
			for (Map.Entry<String, Entity> entry : findUsers.getRowCollection()) {
				UserDao user = (UserDao) entry.getValue();
				users[index] = user.getUserName() + "("
						+ user.getLocaleDisplay() + "/" + user.getModel() + ")";
				usersList.add(user);
				index++;
			}
			// 選択ユーザ
			final boolean[] selected_users = new boolean[findUsers.count()];
			DialogUtil.showCheckListDialog(this, R.string.search_user, users,
					R.string.ok, selected_users, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							selected_users[which] = isChecked;
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Checked users are gathered in list order; if none is checked, an
							// empty list is still returned with RESULT_OK.
							int index = 0;
							ArrayList<UserDao> selectUser = new ArrayList<UserDao>();
							for (boolean isSelceted : selected_users) {
								if (isSelceted) {
									// 選択されているアイテムを追加
									selectUser.add(usersList.get(index));
								}
								index++;
							}
							setResultUser(selectUser);
						}
					});
		}
	}

	/**
	 * ユーザーを設定する
	 * @param user
	 */
	private void setResultUser(UserDao user) {
		// Wraps a single user so the caller always receives a list under the same extra.
		ArrayList<UserDao> users = new ArrayList<UserDao>();
		users.add(user);
		setResultUser(users);
	}
	/**
	 * ユーザーを設定する
	 * @param users
	 */
	private void setResultUser(ArrayList<UserDao> users) {
		Intent intent = new Intent();
		// An ArrayList matches the Serializable overload of putExtra, so the caller reads it back
		// with getSerializableExtra("user_id").
		intent.putExtra("user_id", users);
		setResult(RESULT_OK, intent);
		finish();
	}
}

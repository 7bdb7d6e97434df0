/*
 * A user record built on the framework Entity: the constructor names the "user" table and
 * registers its columns, and the typed getters and setters read and write those columns by name.
 * getNameValuePair turns every column that holds a value into a request pair and adds the mode.
 * The pass code and the mode are plain fields, not registered columns, so they stay on this
 * object.
 */
package net.calretor.share.battery.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.calretor.framework.app.data.entity.Entity;
import net.calretor.framework.app.data.entity.EntityColumn;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * ユーザー情報
 *
 */
public class UserDao extends Entity {

	public static final String COL_USER_ID = "user_id";
	public static final String COL_USER_NAME = "user_name";
	public static final String COL_GENDER = "gender";
	public static final String COL_AGE = "age";
	public static final String COL_STATUS = "status";
	public static final String COL_MEMO = "memo";					// メモ
	public static final String COL_MODEL = "model";
	public static final String COL_WATCH_USER_ID = "watch_user_id";
	public static final String COL_COUNT = "count";
	public static final String COL_IMAGE_PATH_ID = "image_path_id";
	public static final String COL_IMAGE_COVER_PATH = "image_cover_path";
	public static final String COL_IMAGE_COVER_PATH_ID = "image_cover_path_id";
	public static final String COL_IMAGE_PATH = "image_path";
	public static final String COL_LOCALE_LANG = "locale_lang";						// Locale
	public static final String COL_LOCALE_COUNTRY = "locale_country";				// Locale
	public static final String COL_MODEL_NIKCNAME = "model_nickname";				// 機種名
	public static final String COL_PROFILE_IMAGE_PATH = "profile_image_path";		// プロフィール画像のパス

	public static int PAGE_MODE_INSERT = 0; // 新規追加処理
	public static int PAGE_MODE_UPDATE = 1; // 既存データ更新処理
	public static final String TABLE_NAME = "user";
	/**
	 * Starts as PAGE_MODE_INSERT and is sent as the MODE pair by getNameValuePair, e.g.
	 * PAGE_MODE_UPDATE is sent as "1".
	 */
	private int mode = PAGE_MODE_INSERT;
	/**
	 * Not registered as a column, so it is never part of getColumns and never sent by
	 * getNameValuePair.
	 */
	private String passCode = "";

	// 画面の現在のパスコードを取得
	public String getPassCode() { return this.passCode; }

	// 画面の現在のパスコードを設定
	public void setPassCode(String passCode) { this.passCode = passCode; }

	//インスタンス生成
	public UserDao() {
		super(TABLE_NAME);

		// Only user_id is registered with true as the third argument; gender, age and status, the
		// columns read through getIntValue, are registered with 1 and the rest with 0.
		super.add(COL_USER_ID, 0, true);
		super.add(COL_USER_NAME, 0);
		super.add(COL_GENDER, 1);
		super.add(COL_AGE, 1);
		super.add(COL_MEMO, 0);
		super.add(COL_WATCH_USER_ID, 0);
		super.add(COL_STATUS, 1);
		super.add(COL_MODEL, 0);
		super.add(COL_LOCALE_LANG, 0);
		super.add(COL_LOCALE_COUNTRY, 0);
		super.add(COL_MODEL_NIKCNAME, 0);
		super.add(COL_PROFILE_IMAGE_PATH, 0);
	}

	/**
	 * Lets code that holds only an Entity get a fresh, empty UserDao with the same registered
	 * columns.
	 */
	@Override
	public Entity getInstance() {
		return new UserDao();
	}

	public String getUserId() { return this.getValue(COL_USER_ID); }
	public void setUserId(String userId) { setValue(COL_USER_ID, userId);}

	public String getUserName() { return this.getValue(COL_USER_NAME); }
	public void setUserName(String userName) { setValue(COL_USER_NAME, userName); }

	public Integer getGender() { return this.getIntValue(COL_GENDER); }
	/**
	 * Unboxes with intValue, so passing null throws NullPointerException; the same holds for
	 * setAge and setStatus.
	 */
	public void setGender(Integer gender) { setValue(COL_GENDER, gender.intValue()); }

	public Integer getAge() { return this.getIntValue(COL_AGE); }
	public void setAge(Integer age) { setValue(COL_AGE, age.intValue()); }

	public Integer getStatus() { return this.getIntValue(COL_STATUS); }
	public void setStatus(Integer status) { setValue(COL_STATUS, status.intValue()); }

	public String getMemo() { return this.getValue(COL_MEMO); }
	public void setMemo(String memo) {setValue(COL_MEMO, memo);}

	public String getWatch_user_id() { return this.getValue(COL_WATCH_USER_ID); }
	public void setWatch_user_id(String watch_user_id) {setValue(COL_WATCH_USER_ID, watch_user_id);}

	public String getModel() { return this.getValue(COL_MODEL); }
	public void setModel(String model) {setValue(COL_MODEL, model);}

	public String getLocaleLang() { return this.getValue(COL_LOCALE_LANG); }
	public void setLocaleLang(String locale) {setValue(COL_LOCALE_LANG, locale);}

	public String getLocaleCountry() { return this.getValue(COL_LOCALE_COUNTRY); }
	public void setLocaleCountry(String locale) {setValue(COL_LOCALE_COUNTRY, locale);}

	/**
	 * 言語／地域のDisplayNameを取得する.
	 * @return 表示名
	 */
	public String getLocaleDisplay() {

		// Stays empty unless both language and country are set, so a missing half gives "" rather
		// than a partial name.
		String result = "";

		String lc_lang = this.getLocaleLang();
		if ( (lc_lang == null) || (lc_lang.equals("")) ) {
			return result;
		}

		String lc_country = this.getLocaleCountry();
		if ( (lc_country == null) || (lc_country.equals("")) ) {
			return result;
		}

		// Only the country's display name is returned, in the device's default locale; e.g. "ja"
		// and "JP" give "Japan" on an English device. Any exception is swallowed and "" is
		// returned.
		try {
			Locale loc = new Locale(lc_lang, lc_country);
			result = loc.getDisplayCountry();
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * 名前-値ペアリストを返す.
	 * @return 名前-値ペアリスト
	 */
	public List<NameValuePair> getNameValuePair() {

		List<NameValuePair> result = new ArrayList<NameValuePair>();

		BasicNameValuePair nameValue;
		for (Map.Entry<String, EntityColumn> entry : getColumns()) {
			EntityColumn col = entry.getValue();
			// Columns whose value is null are left out, so the receiver sees only fields that were
			// set.
			if (col.getValue() != null) {

				nameValue = new BasicNameValuePair(col.getName(), col.getValue());
				result.add(nameValue);
			}
		}

		// MODE is always added last, even when no column has a value, so the list is never empty.
		nameValue = new BasicNameValuePair("MODE", String.valueOf(getMode()));
		result.add(nameValue);

		return result;
	}

	//ユーザー情報をテキストで取得
	public String getUserInfoString() {
		// Returns the user name unchanged, which is null if it was never set.
		String result = "";
		result = this.getUserName();
		return result;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public void setProfileImage(String path) {
		setValue(COL_PROFILE_IMAGE_PATH, path);
	}
	public String getProfileImage() {
		return getValue(COL_PROFILE_IMAGE_PATH);
	}
	
	public void setModelNickname(String nickName) {
		setValue(COL_MODEL_NIKCNAME , nickName);
	}
	
	public String getModelNickName() {
		return getValue(COL_MODEL_NIKCNAME);
	}

}

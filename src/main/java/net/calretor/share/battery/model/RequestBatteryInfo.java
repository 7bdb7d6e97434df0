/*
 * Fetches battery-information rows from several REST endpoints and turns the JSON answer into an
 * EntityCollection of BatteryInfoDao objects. getList, getListByUserId, getDetail and getUserGroup
 * each pick an endpoint by storing it in the shared uri field. Each then builds a UTF-8 query
 * string from its AttributeDao and hands it to get. get appends the caller's own user ID, runs the
 * GET and copies each row's non-null fields into a DAO. A row's long-running time in seconds is
 * turned into a short day/hour/minute label by conveSecToDateTime. Because uri is instance state,
 * get uses whichever endpoint was set last.
 */
package net.calretor.share.battery.model;

import android.accounts.NetworkErrorException;
import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.framework.io.LogWriter;
import net.calretor.framework.util.DeviceUtil;
import net.calretor.share.battery.dao.AttributeDao;
import net.calretor.share.battery.dao.BatteryInfoDao;
import net.calretor.share.battery.dao.UserDao;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestBatteryInfo {

	public final static String URI_GET = "http://service.example/sbattery/rest/get_bat.php";
	public final static String URI_GET_DETAIL = "http://service.example/sbattery/rest/get_bat_detail.php";
	public final static String URI_GET_MODELS = "http://service.example/sbattery/rest/get_models.php";
	public final static String URI_GET_LOCALES = "http://service.example/sbattery/rest/get_locale.php";
	public final static String URI_GET_USER_GROUP = "http://service.example/sbattery/rest/get_user_group.php";

	Context _context = null;
	/**
	 * Endpoint used by get; it defaults to the list endpoint and is replaced by each getter before
	 * that getter calls get.
	 */
	String uri = URI_GET;

	public RequestBatteryInfo(Context context) {
		_context = context;
	}

	/**
	 * APIサーバーにリクエストを投げる
	 * 
	 * @return
	 * @throws NetworkErrorException
	 * @throws IOException
	 */
	public EntityCollection get(UserDao selfDao) throws NetworkErrorException,
			IOException {
		// An empty filter means the query carries only the self_id parameter.
		return get("", selfDao);
	}

	/**
	 * APIサーバーにリクエストを投げる
	 * 
	 * @return
	 * @throws NetworkErrorException
	 * @throws IOException
	 */
	public EntityCollection get(String filterStr, UserDao selfDao)
			throws NetworkErrorException, IOException {

		DeviceUtil util = new DeviceUtil(_context);
		if (!util.isConnect()) {
			throw new NetworkErrorException();
		}
		EntityCollection result = null;
		DefaultHttpClient client = null;
		HttpEntity entity = null;
		boolean isEntity = false;
		try {
			client = new DefaultHttpClient();

			String userID = "";
			// A null selfDao sends an empty self_id value rather than omitting the parameter.
			if (selfDao != null) {
				userID = selfDao.getUserId();
			}
			filterStr += "&self_id=" + URLEncoder.encode(userID);

			HttpGet httpGet = new HttpGet(uri + "?" + filterStr);
			String responseBody = client
					.execute(
							httpGet,
							new ResponseHandler<String>() {
								// Non-200 answers become the empty literal, which the identity
								// check after execute recognises because equal string literals are
								// the same object in Java.
								@Override
								public String handleResponse(
										HttpResponse response)
										throws ClientProtocolException,
										IOException {
									// ステータスコードをチェックしてエラーのときは空文字列を返す
									if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
										HttpEntity entity = response
												.getEntity();
										return EntityUtils.toString(entity,
												"UTF-8");
									} else {
										return "";
									}
								}
							});
			if (responseBody == "") {
				return result;
			}
			// new JSONObject throws JSONException for a body that is not a JSON object, which
			// leaves result null.
			JSONObject json = new JSONObject(responseBody);
			if (json == null) {
				return result;
			}
			// A missing data key throws JSONException, so result is still null; a present but
			// empty array gives an empty collection.
			JSONArray entityArray = json.getJSONArray("data");
			int cnt = entityArray.length();
			result = new EntityCollection();
			for (int n = 0; n < cnt; n++) {
				BatteryInfoDao dao = new BatteryInfoDao();
				// Null array entries are skipped. Apart from the image path, each field below is
				// copied only when it is present and non-null, and is otherwise left unset by this
				// code.
				if (!entityArray.isNull(n)) {
					JSONObject row = entityArray.getJSONObject(n);
					if (row != null) {
						if (!row.isNull("user_id")) {
							dao.setUserId(row.getString("user_id"));
						}
						if (!row.isNull("user_name")) {
							// ユーザー名
							dao.setUserName(row.getString("user_name"));
						}
						if (!row.isNull("count")) {
							dao.setDataCount(row.getInt("count"));
						}
						// Both the path and its ID must be present; if either is null, the default
						// thumbnail path is stored instead.
						if (!row.isNull("image_path")
								&& !row.isNull("image_path_id")) {
							// ユーザーサムネイル画像パス
							// ユーザーサムネイル画像パスID
							dao.setImagePath(row.getString("image_path_id"),
									row.getString("image_path"));
						} else {
							// データがなかった場合、デフォルトの画像を適用
							dao.setImagePath("/img/default-user-icon-thumnail.png");
						}
						// The seconds are stored as a label, so 90061 becomes 1d01h01m.
						if (!row.isNull("long_running_time_sec")) {
							// どん底電池時間
							String longRunningSec = conveSecToDateTime(row
									.getInt("long_running_time_sec"));
							dao.setLongRunningBattery(longRunningSec);
						}
						if (!row.isNull("view_cnt")) {
							// 閲覧回数
							int viewCnt = row.getInt("view_cnt");
							dao.setViewCnt(viewCnt);
						}
						if (!row.isNull("user_comment")) {
							// 投稿コメント
							dao.setUserComment(row.getString("user_comment"));
						}
						if (!row.isNull("model_nickname")) {
							// モデルニックネーム
							dao.setModelNickName(row
									.getString("model_nickname"));
						}
						if (!row.isNull("date")) {
							// 投稿日時
							dao.setDate(row.getLong("date"));
						}
						if (!row.isNull("os_ver")) {
							// OSバージョン
							dao.setOS(row.getString("os_ver"));
						}
						if (!row.isNull("model")) {
							// デバイスモデル
							dao.setModel(row.getString("model"));
						}
						if (!row.isNull("locale_lang")) {
							// 言語
							dao.setLocaleLang(row.getString("locale_lang"));
						}
						if (!row.isNull("locale_country")) {
							// 国
							dao.setLocaleCountry(row
									.getString("locale_country"));
						}
						if (!row.isNull("status")) {
							// ステータス
							dao.setStatus(row.getInt("status"));
						}
						if (!row.isNull("level")) {
							// バッテリー残量
							dao.setLevel(row.getInt("level"));
						}
						if (!row.isNull("temperature")) {
							// バッテリー温度
							dao.setTemperature(row.getDouble("temperature"));
						}
						if (!row.isNull("stand_app")) {
							// 動作しているアプリ数
							dao.setStandApp(row.getInt("stand_app"));
						}
						if (!row.isNull("stand_service")) {
							// 動作しているサービス数
							dao.setStandService(row.getInt("stand_service"));
						}
						if (!row.isNull("free_memory")) {
							// 空きメモリー数
							dao.setFreeMemory(row.getString("free_memory"));
						}
						if (!row.isNull("use_wifi")) {
							dao.setUseWifi(row.getInt("use_wifi"));
						}
						if (!row.isNull("use_3g")) {
							dao.setUse3G(row.getInt("use_3g"));
						}
						if (!row.isNull("use_bluetooth")) {
							dao.setUseBlueTooth(row.getInt("use_bluetooth"));
						}
						if (!row.isNull("backlight")) {
							dao.setBacklight(row.getInt("backlight"));
						}
						if (!row.isNull("front_app_name")) {
							// フォアグラウンドのアプリケーション名
							dao.setFrontAppName(row.getString("front_app_name"));
						}
						if (!row.isNull("front_app_clsname")) {
							// フォアグラウンドのクラス名
							dao.setFrontClsName(row
									.getString("front_app_clsname"));
						}
						if (!row.isNull("front_app_pkgname")) {
							// フォアグラウンドのパッケージ名
							dao.setFrontPkgName(row
									.getString("front_app_pkgname"));
						}
						if (!row.isNull("is_screen_on")) {
							dao.setScreenOn(row.getInt("is_screen_on"));
						}
						if (!row.isNull("cpu")) {
							dao.setCpu(row.getInt("cpu"));
						}
						if (!row.isNull("use_gps")) {
							dao.setUseGps(row.getInt("use_gps"));
						}
						// 動作中のアプリ名リスト
						if (!row.isNull("stand_app_name_list")) {
							dao.setStandAppList(row
									.getString("stand_app_name_list"));
						}
						// 動作中のサービス名リスト
						if (!row.isNull("stand_service_name_list")) {
							dao.setStandServiceList(row
									.getString("stand_service_name_list"));
						}
						// Keys are the array index zero-padded to eight digits, so index 5 becomes
						// 00000005. String order therefore matches index order, and the indices of
						// skipped null entries are simply absent.
						String key = String.format("%08d", n);
						result.add(key, dao);
					}
				}
			}

		} catch (JSONException e) {
			// 不正なJSONの場合はそれまでに取得した結果を返す
		} finally {
			if (isEntity) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					LogWriter.error(e);
				}
			}
			// Shutdown also runs when execute throws IOException, which this method passes on to
			// the caller.
			client.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * 秒からDay,H,M形式に変換
	 * 
	 * @param sec
	 * @return
	 */
	private String conveSecToDateTime(Integer sec) {
		// Splits the seconds into whole days, hours and minutes by successive division and
		// remainder. Hours and minutes are zero-padded to two digits, and days appear only when
		// nonzero. For example, 3599 gives day 0, hour 00 and min 59, so 00h59m, while null or 0
		// gives 0m. Leftover seconds do not appear in the label.
		String conveTime = null;
		try {
			if (sec == null || sec == 0) {
				conveTime = "0m";
			} else {
				HashMap<String, String> times = new HashMap<String, String>();
				int remainingSec = sec;
				// 日
				Integer day = (int) Math.floor(remainingSec / (60 * 60 * 24));
				times.put("day", String.valueOf(day));
				// The remainder keeps the seconds left after whole days: 90061 leaves 3661, which
				// gives hour 01 and then 61 seconds for the minutes.
				remainingSec = remainingSec % (60 * 60 * 24);
				// 時
				Integer hour = (int) Math.floor(remainingSec / (60 * 60));
				times.put("hour", String.format("%02d", hour));
				remainingSec = remainingSec % (60 * 60);
				// 分
				Integer min = (int) Math.floor(remainingSec / 60);
				times.put("min", String.format("%02d", min));

				// 秒
				times.put("sec", String.valueOf((remainingSec % 60)));
				if (!times.get("day").equals("0")) {
					conveTime = times.get("day") + "d" + times.get("hour") + "h"
							+ times.get("min") + "m";
				} else {
					conveTime = times.get("hour") + "h" + times.get("min")
							+ "m";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception while formatting yields an empty label instead of propagating.
			conveTime = "";
		}

		return conveTime;

	}

	/**
	 * 初期リストを取得する
	 * 
	 * @param dao
	 * @return
	 * @throws NetworkErrorException
	 * @throws IOException
	 */
	public EntityCollection getList(AttributeDao dao, UserDao selfDao)
			throws NetworkErrorException, IOException {
		// Sets the list endpoint explicitly, since another getter on this instance may have
		// changed uri.
		this.setUrl(URI_GET);
		String filter = "";
		if (dao != null) {
			// URLEncodedUtils joins the pairs as name=value separated by &, percent-encoding both
			// in UTF-8; a null dao leaves the filter empty.
			filter = URLEncodedUtils.format(
					dao.getFilterNameValuePair(_context), "UTF-8");
		}
		return this.get(filter, selfDao);
	}

	/**
	 * ユーザIDを指定して取得する。
	 * 
	 * @param dao
	 * @param selfDao
	 * @return
	 * @throws NetworkErrorException
	 * @throws IOException
	 */
	public EntityCollection getListByUserId(AttributeDao dao, UserDao selfDao)
			throws NetworkErrorException, IOException {
		// Uses the same list endpoint as getList, but the filter pairs come from the variant that
		// includes a user ID.
		this.setUrl(URI_GET);
		String filter = "";
		if (dao != null) {
			filter = URLEncodedUtils.format(
					dao.getFilterNameValuePairWithUserID(_context), "UTF-8");
		}
		return this.get(filter, selfDao);
	}


	/**
	 * 詳細リストを取得する
	 * 
	 * @param dao
	 * @return
	 * @throws NetworkErrorException
	 * @throws IOException
	 */
	public EntityCollection getDetail(AttributeDao dao, UserDao selfDao)
	throws NetworkErrorException, IOException {
		// Targets the detail endpoint with the detail pairs; the rows are parsed by the same code
		// in get.
		this.setUrl(URI_GET_DETAIL);
		String filter = "";
		if (dao != null) {
			filter = URLEncodedUtils.format(
					dao.getDetailNameValuePair(_context), "UTF-8");
		}
		return this.get(filter, selfDao);
}

	public void setUrl(String url) {
		// Changes the endpoint for every later get call on this instance until it is set again.
		this.uri = url;
	}

	/**
	 * 同じグループのユーザーを取得する
	 * 
	 * @param dao
	 * @param selfDao
	 * @return
	 * @throws NetworkErrorException
	 * @throws IOException
	 */
	public EntityCollection getUserGroup(AttributeDao dao, UserDao selfDao)
			throws NetworkErrorException, IOException {
		// Uses the group endpoint with the same filter pairs as getList; only the endpoint
		// differs.
		this.setUrl(URI_GET_USER_GROUP);
		String filter = "";
		if (dao != null) {
			filter = URLEncodedUtils.format(
					dao.getFilterNameValuePair(_context), "UTF-8");
		}
		return this.get(filter, selfDao);
	}
}

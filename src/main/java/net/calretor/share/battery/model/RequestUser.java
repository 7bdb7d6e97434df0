/*
 * Fetches user records from a remote REST endpoint by HTTP GET and turns the JSON reply into
 * UserDao entries held in an EntityCollection. The target address sits in the mutable uri field.
 * getUser and getPassCode set it through setUrl before calling the shared private get, so a later
 * get() on the same instance reuses whichever address was set last. get checks connectivity, sends
 * the query string and reads either a "data" array or a single "User" object, with
 * convertJsonToUserDao filling each UserDao.
 */
package net.calretor.share.battery.model;

import android.accounts.NetworkErrorException;
import android.content.Context;

import java.io.IOException;

import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.framework.io.LogWriter;
import net.calretor.framework.util.DeviceUtil;
import net.calretor.share.battery.dao.AttributeDao;
import net.calretor.share.battery.dao.UserDao;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestUser {

	public static final String URI_GET_USER = "http://service.example/sbattery/rest/get_user.php";

	public static final String URI_GET_PASSCODE = "http://api.service.example/api/getpass/";
	
	
	Context _context = null;

	/**
	 * Starts at the user lookup address; setUrl replaces it for every later request on this
	 * instance.
	 */
	String uri = URI_GET_USER;

	public RequestUser(Context context) {
		_context = context;
	}

	/**
	 * 取得
	 * 
	 * @return
	 * @throws IOException
	 * @throws NetworkErrorException
	 */
	public EntityCollection get() throws NetworkErrorException, IOException  {
		// An empty query still produces a request to uri followed by a bare "?".
		return get("");
	}
	
	/**
	 * 取得
	 * 
	 * @return
	 * @throws IOException
	 * @throws NetworkErrorException 
	 */
	private EntityCollection get(String query) throws NetworkErrorException, IOException {
		DeviceUtil device = new DeviceUtil(_context);
		// Connectivity is checked before any HTTP client is created, so an offline device gets
		// NetworkErrorException and no request is attempted.
		if (!device.isConnect()) {
			throw new NetworkErrorException();
		}

		EntityCollection entries = null;
		DefaultHttpClient httpClient = null;
		HttpEntity entity = null;
		try {
			httpClient = new DefaultHttpClient();
			// The query is appended as is, so callers must pass an already URL-encoded string.
			HttpGet httpget = new HttpGet(uri + "?" + query);
			HttpResponse response;
			response = httpClient.execute(httpget);
			int status = response.getStatusLine().getStatusCode();
			// Any status other than 200 skips parsing and the method returns null.
			if (status == HttpStatus.SC_OK) {
				// 応答JSON文字列を取り出し
				String jsonText = EntityUtils.toString(response.getEntity(),"UTF-8");
				// A body of only CRLF counts as "no result" and returns null rather than an empty
				// collection.
				if (jsonText.equals("\r\n")) {
					return entries;
				}

				// JSONに応じたオブジェクトを生成
				JSONObject json = new JSONObject(jsonText);

				if (json != null) {
					// Once the JSON parses, the result is non-null even when it has neither "data"
					// nor "User", in which case it is empty.
					entries = new EntityCollection();

					if ( json.has("data") ) {
						JSONArray users = json.getJSONArray("data");
						int numberOfUsers = users.length();
						for (int i = 0; i < numberOfUsers; i++) {
			                UserDao dao = new UserDao();

			                // Null slots are skipped but i still advances, so keys can have gaps;
			                // elements 0 and 2 give keys "00000000" and "00000002".
			                if (users.isNull(i) )
								continue;

			                JSONObject userJson = users.getJSONObject(i);
			                if (userJson != null) {

								dao = convertJsonToUserDao(userJson, dao);

								// The key is the array index zero-padded to eight digits, e.g. i =
								// 5 gives "00000005".
								String key = String.format("%08d", i);
								entries.add(key, dao);
			                }
						}
					}
					else if (json.has("User")){
		                UserDao dao = new UserDao();
		                JSONObject userJson = json.getJSONObject("User");
		                dao = convertJsonToUserDao(userJson, dao);
						// A single "User" object is stored under "00000001", not "00000000".
						String key = String.format("%08d", 1);
						entries.add(key, dao);
					}
				}
				
			}
		} catch (IOException e) {
			// IOException propagates to the caller after the finally block shuts down the client.
			throw e;
		} catch (JSONException e) {
			// A JSON error is logged and swallowed; the caller gets whatever was built so far,
			// which is null if the constructor itself failed.
			LogWriter.error(e);
		} finally {
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					LogWriter.error(e);
				}
			}
			// A new client is made per call, so its connection manager is shut down every time.
			httpClient.getConnectionManager().shutdown();
		}
		return entries;
	}
	/**
	 * jsonからDaoに変換
	 * @param obj
	 * @param dao
	 * @return
	 * @throws JSONException
	 */
	private UserDao convertJsonToUserDao(JSONObject obj, UserDao dao)
			throws JSONException {
		// Each field is copied only when the key is present and not null; a missing key leaves the
		// dao's existing value, and getInt on a non-numeric value throws JSONException.
		if (! obj.isNull("user_id"))
			dao.setUserId(obj.getString("user_id"));

		if (! obj.isNull("passcode"))
			dao.setPassCode(obj.getString("passcode"));

		if (! obj.isNull("user_name"))
			dao.setUserName(obj.getString("user_name"));

		if (! obj.isNull("age"))
			dao.setAge(obj.getInt("age"));

		if (! obj.isNull("gender"))
			dao.setGender(obj.getInt("gender"));

		if (! obj.isNull("memo"))
			dao.setMemo(obj.getString("memo"));

		if (! obj.isNull("watch_user_id"))
			dao.setWatch_user_id(obj.getString("watch_user_id"));

		if (! obj.isNull("status"))
			dao.setStatus(obj.getInt("status"));

		if (! obj.isNull("model"))
			dao.setModel(obj.getString("model"));

		if (! obj.isNull("locale_country"))
			dao.setLocaleCountry(obj.getString("locale_country"));

		if (! obj.isNull("locale_lang"))
			dao.setLocaleLang(obj.getString("locale_lang"));

		return dao;
	}

	/**
	 * 取得
	 * 
	 * @return
	 * @throws IOException 
	 * @throws NetworkErrorException 
	 */
	public EntityCollection getUser(UserDao daoUser) throws NetworkErrorException, IOException {
		return getUser(daoUser, null);
	}
	/**
	 * 
	 * @param daoUser UserDao
	 * @param attributeDao AttributeDao
	 * @return
	 * @throws IOException
	 * @throws NetworkErrorException
	 */
	public EntityCollection getUser(UserDao daoUser, AttributeDao attributeDao) throws NetworkErrorException, IOException {
		setUrl(URI_GET_USER);
		String nameValuePairs = "";
		if (daoUser != null) {
			// User and attribute parameters are encoded separately and joined with "&", so either
			// may be absent.
			nameValuePairs = URLEncodedUtils.format(daoUser.getNameValuePair(),"UTF-8");
		}
		if (attributeDao != null) {
			if (nameValuePairs.length() > 0) {
				nameValuePairs += "&";
			}
			nameValuePairs += URLEncodedUtils.format(attributeDao.getDetailNameValuePair(_context),"UTF-8");
		}
		
		return get(nameValuePairs);
	}

	public void setUrl(String uri) {
		this.uri = uri;
	}

	/**
	 * パスコードを取得
	 * 
	 * @param user_id
	 * @return
	 */
	public String getPassCode(String user_id) {
		setUrl(URI_GET_PASSCODE);
		
		// The empty string is returned when the request fails, returns null, or the first entry
		// has no passcode set.
		String passcode = "";
		try {
			UserDao dao = new UserDao();
			dao.setUserId(user_id);
			String nameValuePairs = URLEncodedUtils.format(dao.getNameValuePair(),"UTF-8");

			EntityCollection entities = get(nameValuePairs);
			if (entities != null) {
				// The first entry is assumed to be a UserDao, as produced by get.
				UserDao ret = (UserDao)entities.get(0);
				passcode = ret.getPassCode();
			}
		} catch (NetworkErrorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return passcode;
	}


}

/*
 * Sends a user's profile to the API server in two requests over one HTTP client. The first is a
 * UTF-8 form post of the user's fields; only if it answers 200 does a multipart post follow,
 * carrying the profile image file and the user ID. post checks connectivity, runs both requests,
 * and lets the image post decide the result once the form post has succeeded. postProfileImage is
 * that second step and relies on the caller's client and on the first response having been read.
 * The client's connection manager is shut down when post finishes, whichever way it ends.
 */
package net.calretor.share.battery.model;

import android.accounts.NetworkErrorException;
import android.content.Context;

import java.io.File;
import java.io.IOException;

import net.calretor.framework.io.LogWriter;
import net.calretor.framework.util.DeviceUtil;
import net.calretor.framework.util.StringUtil;
import net.calretor.share.battery.dao.UserDao;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class PostUser {

	private final static String URI_POST = "http://service.example/sbattery/rest/post_user.php";
	public final static String URI_POST_IMAGE = "http://images.service.example/api/post_image/";

	Context _context = null;

	public PostUser(Context context) {
		_context = context;
	}

	/**
	 * ユーザ情報をAPIサーバーにポストする。画像もサーバにポストされる
	 * 
	 * @param dao
	 * @return
	 * @throws NetworkErrorException
	 */
	public boolean post(UserDao dao) throws NetworkErrorException {

		boolean result = false;
		DefaultHttpClient client = null;
		// Connectivity is checked before the client exists, so the NetworkErrorException leaves
		// without reaching the finally block.
		DeviceUtil util = new DeviceUtil(_context);
		if (!util.isConnect()) {
			throw new NetworkErrorException();
		}
		try {
			client = new DefaultHttpClient();

			HttpPost request = new HttpPost(URI_POST);
			request.setEntity(new UrlEncodedFormEntity(dao.getNameValuePair(),
					"UTF-8"));
			// 上記の文字列に従いpost
			HttpResponse response = client.execute(request);
			// レスポンスのステータスコードが200なら成功
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = true;
				// the client has one connection: the answer is read before the image is posted
				EntityUtils.consume(response.getEntity());
				// Once the form post has returned 200, the overall result follows the image post's
				// status.
				if (postProfileImage(client, dao)) {
					result = true;
				} else {
					result = false;
				}
			} else {
				result = false;
			}
		} catch (IOException e) {
			LogWriter.error(e);
		} finally {
			// Runs after the client is created on every path, including an IOException, releasing
			// the connection both requests used.
			client.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * 画像のポストを行う
	 * 
	 * @param client
	 * @param dao
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private boolean postProfileImage(DefaultHttpClient client, UserDao dao)
			throws ClientProtocolException, IOException {
		boolean result = false;
		// イメージファイルのポスト
		HttpPost request = new HttpPost(URI_POST_IMAGE);

		MultipartEntity mpEntity = new MultipartEntity();
		// With no image path the field is still sent as an empty text part, so the request always
		// carries both ProfileImage and user_id.
		if (StringUtil.isEmpty(dao.getProfileImage())) {
			mpEntity.addPart("ProfileImage", new StringBody(""));
		} else {
			mpEntity.addPart("ProfileImage", new FileBody(new File(dao
					.getProfileImage())));
		}
		// User ID
		mpEntity.addPart("user_id", new StringBody(dao.getUserId()));
		request.setEntity(mpEntity);

		// 上記の文字列に従いpost
		HttpResponse response = client.execute(request);
		// レスポンスのステータスコードが200なら成功
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}
}

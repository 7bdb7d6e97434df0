/*
 * Coordinates user records between a remote service and the local store inherited from ModelBase.
 * insertUser and updateUser first send the user through PostUser and write locally only when that
 * post succeeds; an update replaces the stored rows with the new record. Lookups by id, by name or
 * by attributes go through RequestUser. createRandomUserId keeps drawing ids until the server has
 * no user with that name, then registers it through insertUser.
 */
package net.calretor.share.battery.model;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Build;

import java.io.IOException;

import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.framework.util.StringUtil;
import net.calretor.share.battery.dao.AttributeDao;
import net.calretor.share.battery.dao.UserDao;

public class UserModel extends ModelBase {

	public UserModel(Context context) {
		super(context);

	}

	/**
	 * ユーザ更新
	 * @param dao
	 * @return
	 * @throws Exception 
	 */
	public boolean updateUser(UserDao dao) throws Exception {
		boolean isResult;

		// The mode must be set before postUser so the post is sent as an update.
		dao.setMode(UserDao.PAGE_MODE_UPDATE);
		isResult = postUser(dao);
		if (isResult == false) {
			isResult = false;
		}
		else {
			// Existing local rows are removed before the insert, leaving the stored user as the
			// one just posted.
			super.deleteAll(dao);
			super.insert(dao);
			isResult = true;
		}

		return isResult;
	}

	/**
	 * ユーザ新規登録
	 * @param dao
	 * @return
	 * @throws Exception 
	 */
	public boolean insertUser(UserDao dao) throws Exception {
		boolean isResult;

		isResult = postUser(dao);
		if (isResult == false) {
			isResult = false;
		}
		else {
			super.insert(dao);
			isResult = true;
		}

		return isResult;
	}

	
	/**
	 * ユーザ取得
	 * @param dao
	 * @return
	 * @throws Exception 
	 */
	public UserDao selectUser(UserDao dao) throws Exception {
		UserDao ret = null;

		EntityCollection entity = super.selectAll(dao);
		// A null or empty result yields null rather than an exception.
		if (entity != null && entity.count() != 0) {
			ret = (UserDao) entity.get(0);
		}

		return ret;
	}

	/**
	 * ユーザ情報の有無判断
	 * 
	 * @return
	 */
	public boolean isEmpty() {
		boolean ret;

		// The count is taken over the "user" table of the local store, not the server.
		int cnt = super.selectCount("user");
		if (cnt == 0)
			ret = true;
		else
			ret = false;

		return ret;
	}

	/**
	 * ユーザ名の重複判定
	 * @param dao UserDao
	 * @return 
	 * @throws NetworkErrorException
	 * @throws IOException
	 */
	public boolean isDuplicationUser(UserDao dao) throws NetworkErrorException, IOException {
		UserDao retUserDao = null;

		retUserDao = requestUserName(dao);

		// Any record returned by the server for that name counts as a duplicate.
		if (retUserDao != null)
			return true;
		else
			return false;
	}

	/**
	 * ユーザ追加 ちょっとビジネスロジック的な部分がある
	 * @param dao
	 * @return
	 * @throws NetworkErrorException
	 */
	private boolean postUser(UserDao dao) throws NetworkErrorException {
		// These fields are overwritten on the caller's dao, so values the caller set for gender,
		// age, watch user and status are replaced; locale and model come from the device.
		dao.setGender(0);
		dao.setAge(0);
		dao.setWatch_user_id("");
		dao.setStatus(0);
		dao.setLocaleLang(_context.getResources().getConfiguration().locale.getLanguage());
		dao.setLocaleCountry(_context.getResources().getConfiguration().locale.getCountry());
		dao.setModel(Build.MODEL);

		PostUser postUser = new PostUser(_context);

		return postUser.post(dao);
	}

	/**
	 * ユーザidでユーザを検索
	 * @param dao
	 * @return
	 * @throws NetworkErrorException
	 * @throws IOException
	 */
	public UserDao requestUser(UserDao dao) throws NetworkErrorException, IOException {
		UserDao ret = null;

		// An empty id skips the request and returns null.
		if (dao.getUserId().equals("") == false) {
			UserDao userdao = new UserDao();
			userdao.setUserId(dao.getUserId());

			RequestUser requestUser = new RequestUser(_context);
			EntityCollection entities = requestUser.getUser(userdao);
			// Only the first match is returned when the server sends several.
			if (entities != null && entities.count() >= 1) {
				ret = (UserDao)entities.get(0);
			}
		}
		return ret;
	}

	/**
	 * ユーザ名でユーザを検索
	 * @param dao
	 * @return
	 * @throws NetworkErrorException
	 * @throws IOException
	 */
	public UserDao requestUserName(UserDao dao) throws NetworkErrorException, IOException {
		UserDao ret = null;

		if (dao.getUserName().equals("") == false) {
			UserDao userdao = new UserDao();
			userdao.setUserName(dao.getUserName());

			RequestUser requestUser = new RequestUser(_context);
			EntityCollection entities = requestUser.getUser(userdao);
			if (entities != null && entities.count() >= 1) {
				ret = (UserDao)entities.get(0);
			}
		}
		return ret;
	}

	/**
	 * ユーザを絞込み検索
	 * @param daoUser
	 * @param attributeDao
	 * @return
	 * @throws NetworkErrorException
	 * @throws IOException
	 */
	public EntityCollection requestUsers(UserDao daoUser, AttributeDao attributeDao) throws NetworkErrorException, IOException {
		RequestUser requestUser = new RequestUser(_context);
		return requestUser.getUser(daoUser, attributeDao);
	}

	/**
	 * ランダムユーザで新規作成
	 * @return
	 * @throws Exception 
	 */
	public boolean createRandomUserId() throws Exception {
		boolean ret;
		UserDao dao;

		dao = getNewUserDao();
		ret = insertUser(dao);

		return ret;
	}

	private UserDao getNewUserDao()
			throws NetworkErrorException,
			IOException {
		UserDao dao = new UserDao();
		boolean isCheck = true;
		// Each pass makes one network round trip; a network or IO failure ends the loop by
		// propagating.
		while(isCheck) {
			String id = getRandomId();
			dao.setUserId(id);
			dao.setUserName(id);
	
			isCheck = isDuplicationUser(dao);
		}
		return dao;
	}

	private String getRandomId() {
		String id;

		// 1〜10000の乱数の前に機種名の先頭1文字を付与
		double d = (Math.random() * 10000);
		int n = (int)Math.floor(d);
		n = n + 1;
		id = String.valueOf(n);
		
		String model = Build.MODEL;
		// When the model is non-empty only its first character is kept, e.g. model "Xyz" with n =
		// 1235 yields "X1235".
		if (!StringUtil.isEmpty(model)) {
			model = model.substring(0, 1); 
		}
		
		id = model + id;
		
		return id;
	}


}

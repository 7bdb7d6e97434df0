/*
 * Holds process-wide state shared by the app's components: the attribute and own-user records, a
 * request user id, the online user id list and user map, the users picked for graph display, a CPU
 * usage map and the latest battery record. Most members are plain getters and setters. The adders
 * create their maps on first insert, and the readers accept maps that were never created.
 * isCorrectLevel and isRefresh change their own fields on every call, so call order matters.
 */
package net.calretor.share.battery;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.share.battery.dao.AttributeDao;
import net.calretor.share.battery.dao.BatteryInfoDao;
import net.calretor.share.battery.dao.UserDao;

public class BatteryApplication extends Application
{
	/**
	 * isAloneVersion compares a package name against these two parts joined; the fields are
	 * public, static and not final, so reassigning either one changes that check.
	 */
	public static String PKG_NAME_SA1 = "net.calretor.share";
	public static String PKG_NAME_SA2 = ".battery.stand.alone";
	public static EntityCollection BatteryRowCollection = null;

	private AttributeDao _attribute = null;
	private UserDao _userDao = null;
	public Boolean isCorrectCpu = false;
	/*** Request UserID ***/
	private String requestUserID = "";

	/*** Request User ***/
	private BatteryInfoDao _onlineUserDao = null;
	/**
	 * Stays null until setOnlineUsers runs, so getOnlineUserID can return null.
	 */
	List<String> _onlineUserIds = null;
	HashMap<String, UserDao> _onlineUsers = null;
	HashMap<String, BatteryInfoDao> _onlineSelectGraphUsers = null;
	HashMap<Integer, String> _cpuUsageList = null;

	int prevLevel = 0;
	boolean _isRefresh = false;
	BatteryInfoDao _currentBatteryInfo = null;

	public AttributeDao getAttribute()
	{
		return _attribute;
	}

	public void setAttribute(AttributeDao _attribute)
	{
		this._attribute = _attribute;
	}

	public String getUserID()
	{
		// Returns null when no user record has been set, instead of throwing.
		return _userDao == null ? null : _userDao.getUserId();
	}

	public UserDao getUserDao()
	{
		return _userDao;
	}

	public void setUserDao(UserDao userDao)
	{
		this._userDao = userDao;
	}

	public String getRequestUserID()
	{
		return requestUserID;
	}

	public void setRequestUserID(String value)
	{
		requestUserID = value;
	}

	public BatteryInfoDao getOnlineUserDao()
	{
		return _onlineUserDao;
	}

	public void setOnlineUserDao(BatteryInfoDao _onlineUserDao)
	{
		this._onlineUserDao = _onlineUserDao;
	}

	public void setOnlineUsers(Set<String> userKey)
	{
		// Each call replaces the list with a new one holding the set's items in its iteration
		// order; a null set throws NullPointerException.
		_onlineUserIds = new ArrayList<String>();
		for(String userId : userKey)
		{
			_onlineUserIds.add(userId);
		}
	}

	public List<String> getOnlineUserID()
	{
		return _onlineUserIds;
	}

	public HashMap<String, UserDao> getOnlineUser()
	{
		return _onlineUsers;
	}

	public void addOnlineUser(UserDao user)
	{
		if(_onlineUsers == null)
		{
			_onlineUsers = new HashMap<String, UserDao>();
		}
		// Keyed by user id, so a second record with the same id replaces the first; a null user
		// throws.
		_onlineUsers.put(user.getUserId(), user);
	}

	public boolean containsOnlineUser()
	{
		return _onlineUsers != null && _onlineUsers.size() > 0;
	}

	public void addOnlineSelectGraph(BatteryInfoDao dao)
	{
		if(_onlineSelectGraphUsers == null)
		{
			_onlineSelectGraphUsers = new HashMap<String, BatteryInfoDao>();
		}
		_onlineSelectGraphUsers.put(dao.getUserId(), dao);
	}

	public void removeOnlineSelectGraph(BatteryInfoDao dao)
	{
		if(_onlineSelectGraphUsers != null)
		{
			// Removal goes by user id, so whatever record is stored under that id is dropped, not
			// only this instance.
			_onlineSelectGraphUsers.remove(dao.getUserId());
		}
	}

	public HashMap<String, BatteryInfoDao> getOnlineSelectGraphUsers()
	{
		return _onlineSelectGraphUsers;
	}

	public void clearOnlineSelectGraphUsers()
	{
		if(_onlineSelectGraphUsers != null)
		{
			_onlineSelectGraphUsers.clear();
		}
	}

	public boolean getOnlineSelectGraphUsersContainsKey(String userId)
	{
		return _onlineSelectGraphUsers == null ? false : _onlineSelectGraphUsers.containsKey(userId);
	}

	public HashMap<Integer, String> getCpuUsageList()
	{
		return _cpuUsageList;
	}

	public void setCpuUsageList(HashMap<Integer, String> list)
	{
		_cpuUsageList = list;
	}

	public boolean isCorrectLevel(int level)
	{
		boolean isCorrect = false;
		// True only when the level differs from the previous call's, and the level is recorded
		// either way; e.g. 50, 50, 49 give true, false, true, and a first call with 0 gives false
		// because prevLevel starts at 0.
		if(level != prevLevel)
		{
			isCorrect = true;
		}
		prevLevel = level;
		return isCorrect;
	}

	public boolean isRefresh()
	{
		boolean refreshed = false;
		// One-shot flag: true once after setRefresh(true), then cleared, so the next call gives
		// false until it is set again.
		if(_isRefresh)
		{
			_isRefresh = false;
			refreshed = true;
		}
		return refreshed;
	}

	public void setRefresh(boolean _isRefresh)
	{
		this._isRefresh = _isRefresh;
	}

	public void setCurrentBatteryInfo(BatteryInfoDao currentBatteryInfo)
	{
		this._currentBatteryInfo = currentBatteryInfo;
	}

	public BatteryInfoDao getCurrentBatteryInfo()
	{
		return _currentBatteryInfo;
	}

	public static boolean isAloneVersion(String pkg)
	{
		// A null pkg throws NullPointerException.
		return pkg.equals(PKG_NAME_SA1 + PKG_NAME_SA2);
	}
}

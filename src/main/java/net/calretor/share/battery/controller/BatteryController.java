/*
 * Entry point used by views and services for battery logging, notifications, icons and online
 * requests, which it passes to one BatteryModel created on first use. AttributeModel, UserModel
 * and MonitorModel are built fresh for each call. Most select and request methods store their
 * collection in _result, and getBatteryInfo looks up records there once one has been loaded. Both
 * online start methods make sure the application holds the local user record before opening the
 * online activity, and startOnline posts battery data first. changeBatteryInfo, correct and
 * updateAttr log and swallow exceptions, while the network methods pass NetworkErrorException and
 * IOException to the caller.
 */
package net.calretor.share.battery.controller;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.List;

import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.framework.io.LogWriter;
import net.calretor.framework.util.AsyncListener;
import net.calretor.framework.util.AsyncUtil;
import net.calretor.framework.util.DeviceUtil;
import net.calretor.framework.view.DialogUtil;
import net.calretor.share.battery.BatteryApplication;
import net.calretor.share.battery.R;
import net.calretor.share.battery.dao.AttributeDao;
import net.calretor.share.battery.dao.BatteryInfoDao;
import net.calretor.share.battery.dao.MonitorDao;
import net.calretor.share.battery.dao.UserDao;
import net.calretor.share.battery.model.AttributeModel;
import net.calretor.share.battery.model.BatteryModel;
import net.calretor.share.battery.model.MonitorModel;
import net.calretor.share.battery.model.UserModel;
import net.calretor.share.battery.view.online.BatteryOnlineActivity;

public class BatteryController
{
	Context _context = null;
	BatteryModel _modelBattery = null;
	/**
	 * Set by selectAll, selectHeaderSort, requestBattery, requestBatteryUserGroup,
	 * requestBatteryDetail and selectDayRange; requestLocales and requestModels leave it
	 * unchanged. Nothing here clears it, so once set it stays in use.
	 */
	EntityCollection _result = null;

	public BatteryController(Context context)
	{
		_context = context;
	}

	/**
	 * Built on first use and reused for the life of this controller, so every battery call shares
	 * one model.
	 */
	private BatteryModel getModelInstance()
	{
		if(_modelBattery == null)
		{
			_modelBattery = new BatteryModel(_context);
		}
		return _modelBattery;
	}

	public void changeBatteryInfo(Intent intent)
	{
		BatteryModel modelBattery = getModelInstance();
		try
		{
			// Failures are only logged, so the caller cannot tell whether the update was stored.
			modelBattery.update(intent);
		}
		catch(Exception e)
		{
			LogWriter.error(e);
		}
	}

	public void correct(Intent intent)
	{
		BatteryModel modelBattery = getModelInstance();
		try
		{
			modelBattery.correct(intent);
		}
		catch(Exception e)
		{
			LogWriter.error(e);
		}
	}

	public void updateBatteryIcon(String iconType)
	{
		BatteryModel modelBattery = getModelInstance();
		modelBattery.updateIcon(iconType);
	}

	public void updateBattery()
	{
		BatteryModel modelBattery = getModelInstance();
		modelBattery.updateNotification();
	}

	public EntityCollection selectAll()
	{
		// The read is capped at 200 rows; selectHeaderSort uses the same cap.
		final int read_rows = 200;
		BatteryModel modelBattery = getModelInstance();
		_result = modelBattery.selectOrder(read_rows);
		return _result;
	}

	public EntityCollection selectHeaderSort(String colName, int sortType)
	{
		final int read_rows = 200;
		BatteryModel modelBattery = getModelInstance();
		// A blank BatteryInfoDao is passed with the column name and sort type, and the result
		// replaces _result.
		_result = modelBattery.selectOrder(new BatteryInfoDao(), colName, sortType, read_rows);
		return _result;
	}

	public int getLogCount()
	{
		BatteryModel modelBattery = getModelInstance();
		return modelBattery.getLogCount();
	}

	/********************************
	 * Online機能　ポスト部分
	 ********************************/
	public void postBatteryInfo(UserDao userDao) throws NetworkErrorException, IOException
	{
		BatteryModel modelBattery = getModelInstance();
		modelBattery.postBattery(userDao);
	}

	/********************************
	 * Online機能　リクエスト部分
	 ********************************/
	public EntityCollection requestBattery(AttributeDao attr, UserDao selfUserDao) throws NetworkErrorException, IOException
	{
		BatteryModel modelBattery = getModelInstance();
		_result = modelBattery.requestBattery(attr, selfUserDao);
		return _result;
	}

	public EntityCollection requestBatteryUserGroup(AttributeDao attr, UserDao selfUserDao) throws NetworkErrorException, IOException
	{
		BatteryModel modelBattery = getModelInstance();
		_result = modelBattery.requestBatteryUserGroup(attr, selfUserDao);
		return _result;
	}

	public EntityCollection requestLocales(UserDao selfUserDao, AttributeDao attributeDao) throws NetworkErrorException, IOException
	{
		BatteryModel modelBattery = getModelInstance();
		return modelBattery.requestLocales(selfUserDao, attributeDao);
	}

	public EntityCollection requestModels(UserDao selfUserDao, AttributeDao attributeDao) throws NetworkErrorException, IOException
	{
		BatteryModel modelBattery = getModelInstance();
		return modelBattery.requestModels(selfUserDao, attributeDao);
	}

	public EntityCollection requestBatteryDetail(AttributeDao attr, UserDao selfUserDao) throws NetworkErrorException, IOException
	{
		BatteryModel modelBattery = getModelInstance();
		_result = modelBattery.requestBatteryDetail(attr, selfUserDao);
		return _result;
	}

	public BatteryInfoDao getBatteryInfo(double level, long date)
	{
		BatteryModel modelBattery = getModelInstance();
		BatteryInfoDao current;
		// With no collection loaded yet, the model searches its own source. After any select or
		// request, the search runs over that last collection, which may hold online results rather
		// than local log rows.
		if(_result == null)
		{
			current = modelBattery.getBatteryInfo(level, date);
		}
		else
		{
			current = modelBattery.getBatteryInfo(_result, level, date);
		}
		return current;
	}

	public EntityCollection selectDayRange(AttributeDao attribute)
	{
		BatteryModel modelBattery = getModelInstance();
		_result = modelBattery.selectDayRnage(attribute);
		return _result;
	}

	public AttributeDao loadAttr()
	{
		AttributeModel modelAttr = new AttributeModel(_context);
		return modelAttr.loadAttribute();
	}

	public void updateAttr(AttributeDao attribute)
	{
		try
		{
			// The model is built inside the try, so a failure while creating it is logged and
			// swallowed too.
			AttributeModel modelAttr = new AttributeModel(_context);
			modelAttr.updateAttribute(attribute);
		}
		catch(Exception e)
		{
			LogWriter.error(e);
		}
	}

	public void startOnlinePrivate(Context viewContext) throws Exception
	{
		// With no connection this throws NetworkErrorException before loading the user or opening
		// anything; unlike startOnline it posts no data.
		DeviceUtil device = new DeviceUtil(_context);
		if(!device.isConnect())
		{
			throw new NetworkErrorException();
		}

		// The cast requires the application context to be a BatteryApplication; any other type
		// throws ClassCastException.
		BatteryApplication app = (BatteryApplication)_context.getApplicationContext();
		// The user is read from the local model only when the application holds none, so later
		// calls reuse the cached record.
		if(app.getUserDao() == null)
		{
			UserModel modelUser = new UserModel(_context);
			final UserDao userDao = modelUser.selectUser(new UserDao());// ユーザー情報
			app.setUserDao(userDao);
		}

		viewContext.startActivity(new Intent(viewContext, BatteryOnlineActivity.class));
	}

	public void startOnline(final Context viewContext) throws Exception
	{
		final BatteryApplication app = (BatteryApplication)_context.getApplicationContext();
		if(app.getUserDao() == null)
		{
			UserModel modelUser = new UserModel(_context);
			UserDao userDao = modelUser.selectUser(new UserDao());// ユーザー情報
			app.setUserDao(userDao);
		}

		// The background step posts this device's battery data, and its boolean decides the next
		// step: true opens the online activity, false shows the network error alert.
		AsyncListener listener = new AsyncListener()
		{
			@Override
			public void onPostExecute(Boolean result)
			{
				if(result)
				{
					viewContext.startActivity(new Intent(viewContext, BatteryOnlineActivity.class));
				}
				else
				{
					DialogUtil.showAlert(viewContext, R.string.network_connect_error_title, R.string.network_connect_error);
				}
			}

			@Override
			public boolean doInBackground()
			{
				try
				{
					// Only NetworkErrorException gives false. An IOException is printed and still
					// returns true, so the activity opens after an I/O failure.
					postBatteryInfo(app.getUserDao());
				}
				catch(NetworkErrorException e)
				{
					return false;
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				return true;
			}
		};

		AsyncUtil async = new AsyncUtil(viewContext, listener, R.id.loading, R.layout.processing, R.drawable.status_back);
		async.run();
	}

	public EntityCollection searchUser(UserDao userDao, AttributeDao attributeDao) throws NetworkErrorException, IOException
	{
		UserModel modelUser = new UserModel(_context);
		return modelUser.requestUsers(userDao, attributeDao);
	}

	public void loadOnlineUsers(List<String> onlineUserID) throws NetworkErrorException, IOException
	{
		// A null list is ignored. Each id makes its own request, and the result is stored in the
		// application's online map under that id. If one request throws, the loop stops, and the
		// users before it stay added.
		if(onlineUserID != null)
		{
			BatteryApplication app = (BatteryApplication)_context.getApplicationContext();
			UserModel userModel = new UserModel(_context);
			for(String userId:onlineUserID)
			{
				UserDao userDao = new UserDao();
				userDao.setUserId(userId);
				UserDao resultUser = userModel.requestUser(userDao);
				app.addOnlineUser(resultUser);
			}
		}
	}

	public void StopNotifications()
	{
		BatteryModel modelBattery = getModelInstance();
		modelBattery.stopNotification();
	}

	public void removeAll() throws Exception
	{
		BatteryModel modelBattery = getModelInstance();
		// Battery rows are deleted before monitor rows; if the first deletion throws, the monitor
		// rows remain.
		modelBattery.deleteAll(new BatteryInfoDao());

		MonitorModel modelMonitor = new MonitorModel(_context);
		modelMonitor.deleteAll(new MonitorDao());
	}

	public void destory()
	{
		BatteryModel modelBattery = getModelInstance();
		modelBattery.destory();
	}
}

/*
 * Shows the battery history of one online user picked on BatteryOnlineActivity, with that user's
 * profile panel above it. loadListData fetches the history through the controller only when no
 * result is held yet. initAdapter then fills the list, builds the graph when there are rows, and
 * fills the profile panel from the row the list screen stored in the application object. Tapping
 * the user's name or image opens a dialog with the name, comment and image.
 */
package net.calretor.share.battery.view.online;

import android.accounts.NetworkErrorException;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;

import net.calretor.framework.util.StringUtil;
import net.calretor.framework.view.DialogUtil;
import net.calretor.share.battery.R;
import net.calretor.share.battery.dao.BatteryInfoDao;
import net.calretor.share.battery.view.offline.BatteryActivity;
import net.calretor.share.battery.view.offline.BatteryListAdapter;

public class BatteryOnlineDetailActivity extends BatteryActivity implements View.OnClickListener{
	String _currentImei = "";
    String _currentModel = "";
    ImageView _imgImage = null;
    ProgressBar _pbProgress = null;
    LinearLayout _llOnline = null;
    TextView _lblOnlineUserName = null;
    TextView _lblOnlineUserComment = null;
    TextView _lblOnlineDeviceName = null;
    TextView _lblOnlineViewCnt = null;
    /**
     * The row tapped on the list screen, read from the application object in initAdapter. It stays
     * null when there were no history rows.
     */
    BatteryInfoDao _onlineUserDao = null;
    /** onCreate
     * @param savedInstanceState
     */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.battery_history);
		loadViews();
		initListener();
	}
    /***
     * 選択データ取得.
     * <br>
     */
    @Override
	protected boolean loadListData() throws NetworkErrorException,IOException  {
    	boolean isRequested = false;
		// Requests data only when no result is held yet, and returns true only in that case.
		// Network and IO errors pass on to the caller.
		if (_currentResult != null ) {
			
    	} else {
    		isRequested = true;
	    	try {
				_currentResult = 
					_controller.requestBatteryDetail(_app.getAttribute(),_app.getUserDao());
			} catch (NetworkErrorException e) {
				throw e;
			}  catch (IOException e) {
				throw e;
			} 
    	}
    	return isRequested;
	}
    /**
     * データをListViewに展開する
     */
	@Override
	protected void initAdapter(){
		//アダプタをセットします
        BatteryListAdapter adapter = new BatteryListAdapter(getApplicationContext(),
        		_currentResult, R.layout.battery_history_row);
        	
        _lv.setFastScrollEnabled(true);
        _lv.setVisibility(View.VISIBLE);
        _lv.setScrollingCacheEnabled(false);
        _lv.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // With no rows, the list and footer are hidden and the empty view is shown; otherwise the
        // graph is built as well.
        if (_currentResult == null || _currentResult.count() == 0) {
			_lv.setVisibility(View.GONE);
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			_llFooter.setVisibility(View.GONE);
		} else {
			_llListHeader.setVisibility(View.VISIBLE);
			_lv.setVisibility(View.VISIBLE);
			findViewById(android.R.id.empty).setVisibility(View.GONE);
            _llFooter.setVisibility(View.VISIBLE);
            initGraph();
        }
        _llOnline = (LinearLayout)findViewById(R.id.llOnline);
        // The profile panel is shown in both cases, but it is filled only when there are rows and
        // the application object holds a user row.
        _llOnline.setVisibility(View.VISIBLE);
        _imgImage = (ImageView)findViewById(R.id.imgImage);
        _lblOnlineUserName = (TextView)findViewById(R.id.lblOnlineUserName);
        _lblOnlineUserComment = (TextView)findViewById(R.id.lblOnlineComment);
        _lblOnlineDeviceName = (TextView)findViewById(R.id.lblOnlineDeviceName);
        _lblOnlineViewCnt = (TextView)findViewById(R.id.lblOnlineViewCnt);
    	_pbProgress = (ProgressBar)findViewById(R.id.pbProgress);
        if (_currentResult != null && _currentResult.count() != 0 ) {
        	
        	_onlineUserDao = _app.getOnlineUserDao();
        	if (_onlineUserDao != null) {
	        	_lblOnlineUserName.setText(_onlineUserDao.getUserName());
	        	_lblOnlineUserComment.setText(_onlineUserDao.getUserComment());
	        	// The %1$,3d format groups thousands and pads to at least three characters: 1234
	        	// becomes "1,234" and 5 becomes "  5".
	        	String viewCnt = String.format("%1$,3d", _onlineUserDao.getViewCnt());
	        	_lblOnlineViewCnt.setText(viewCnt);
	        	String model = _onlineUserDao.getModel();
	        	// A nickname goes in front of the model, as "Nick(MODEL)"; without one, the model
	        	// alone shows.
	        	if (!StringUtil.isEmpty(_onlineUserDao.getModelNickName())) {
	        		model = _onlineUserDao.getModelNickName() + "(" + model + ")";
	        	}
	        	_lblOnlineDeviceName.setText(model);
	        	// One listener serves both the name label and the image.
	        	showProfileListener profileListener = new showProfileListener();
	    		_lblOnlineUserName.setOnClickListener(profileListener);
            	try {
            		// An empty original image path shows the default icon; otherwise the adapter
            		// loads the image from the network into the view, using the progress bar.
            		if (StringUtil.isEmpty(_onlineUserDao.getImageOriginalPath())) {
	            		_imgImage.setImageResource(R.drawable.default_user_icon);
	                } else {
	                	adapter.loadNetworkImage(_onlineUserDao.getImageOriginalPath(), _imgImage,_pbProgress);
	                }
	            	 _imgImage.setOnClickListener(profileListener);
		        } catch (Exception ex) {
		        	ex.printStackTrace();
		        }
        	}
        }
	}
	/**
	 * プロファイル表記.
	 * <br>
	 */
	private class showProfileListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				// The title adds the nickname after a space, as "Name (Nick)". The dialog shows
				// whatever drawable the image view holds when tapped, which is the default icon
				// when there was no image path.
				String title = _onlineUserDao.getUserName();
				if (!StringUtil.isEmpty(_onlineUserDao.getModelNickName())) {
					title = title +  " (" + _onlineUserDao.getModelNickName() + ")";
				}
				String profile = _onlineUserDao.getUserComment();
				DialogUtil.showAlert(BatteryOnlineDetailActivity.this,
						title,
						profile,_imgImage.getDrawable());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The same three items are removed as on the list screen.
        menu.removeItem(MENU_ID_BATTERY);
        menu.removeItem(MENU_ID_CPU);
        menu.removeItem(MENU_ID_MENU_OPEN);
        return true;
    }
    @Override
   protected void loadViews() {
    	super.loadViews();
    	loadViewList();
    	_btnFooterCpu.setVisibility(View.GONE);
    	_btnFooterOnline.setImageResource(R.drawable.btn_online_on);
    }
    @Override
   public void onFooterClick(View view) {
       // The online button closes this screen; any other button goes to the superclass.
       if (view == _btnFooterOnline) {
    	   finish();
       } else {
    	   super.onFooterClick(view);
       }
   }
}

/*
 * Shows one stored battery record at a time as a striped table of labelled rows, and lets the user
 * step through the records. onStart takes the shared record collection and the starting index from
 * the launching intent. initBateryInfo then fills every row of the current record through
 * setBatteryInfo and setBatteryExpandInfo. Those two helpers share settingBatteryInfoCnt, which is
 * reset for each record so that row stripes alternate in fill order. Stepping changes the index
 * and refills the same views in place.
 */
package net.calretor.share.battery.view.offline;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.share.battery.BatteryApplication;
import net.calretor.share.battery.R;
import net.calretor.share.battery.dao.BatteryInfoDao;
import net.calretor.share.battery.view.BatteryActivityBase;

public class BatteryDetailActivity extends BatteryActivityBase implements View.OnClickListener {
	/**
	 * Records to page through, taken from the application-wide collection each time the screen
	 * starts.
	 */
	EntityCollection _daoList = null;
	/**
	 * Position in _daoList of the shown record; onClick keeps it between 0 and count minus one
	 * when stepping.
	 */
	int _currentIndex = 0;
	TableLayout tblBatteryInfo = null;
	ImageButton btnPrev = null;
	ImageButton btnNext = null;
	ImageButton btnReturn = null;
	TextView lblDate =  null;
	/**
	 * Number of rows of the shown record styled so far. Its parity picks the stripe color, so rows
	 * alternate in the order they are filled.
	 */
	int settingBatteryInfoCnt = 0;
	
	int _chViewCntApp  = 0;
	int _chViewCntService  = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.battery_history_detail);
		settingBatteryInfoCnt = 0;
		// Views are looked up here because onStart, which runs after onCreate, writes to lblDate.
		loadViews();
		initListener();
	}

	@Override
	protected void onStart() {
		super.onStart();		
		// Runs on every start, so coming back to this screen resets the index to the intent's
		// value and redraws the record.
		getBatteryIntent();
		initBateryInfo();
	}

	private void getBatteryIntent() {
		_daoList = BatteryApplication.BatteryRowCollection;
		// Requires an int extra named Index; an intent with no extras fails here with a
		// NullPointerException.
		_currentIndex = this.getIntent().getExtras().getInt("Index");
	}
	
	private void setBatteryInfo(LinearLayout llBatteryInfo, int includeRid,
			String title, String value, int resImage){
		// Even counts get a fully transparent tint and odd counts the alpha 200 tint, so the date
		// row (count 0) is clear and the level row (count 1) is shaded.
		int bgColor = Color.argb(200, 217, 242, 255);
		
		if(settingBatteryInfoCnt % 2 == 0){
			bgColor = Color.argb(0, 217, 242, 255);
		}
		
		settingBatteryInfoCnt++;
		
		((TextView)llBatteryInfo.findViewById(includeRid).findViewById(R.id.lblTitle)).setText(title);
		llBatteryInfo.findViewById(includeRid).findViewById(R.id.lblTitle).setBackgroundColor(bgColor);
		
		TextView txtValue = (TextView)llBatteryInfo.findViewById(includeRid).findViewById(R.id.lblValue);
		
		// A row layout may lack the value label; then only the title and the image are set.
		if(txtValue != null){
			txtValue.setText(value);
			txtValue.setBackgroundColor(bgColor);
		}


		((ImageView)llBatteryInfo.findViewById(includeRid).findViewById(R.id.imgBatteryInfo)).setImageResource(resImage);
		llBatteryInfo.findViewById(includeRid).findViewById(R.id.imgBatteryInfo).setBackgroundColor(bgColor);
	}

	private void setBatteryExpandInfo(LinearLayout llBatteryInfo, int includeRid,
			String title, ArrayList<String> arrayList, int resImage) {
		
		// A null or empty list hides the row (and the names an earlier record put there) and does
		// not advance the stripe counter.
		llBatteryInfo.findViewById(includeRid).setVisibility(
				arrayList == null || arrayList.size() == 0 ? View.GONE : View.VISIBLE);
		if(arrayList == null || arrayList.size() == 0)
			return;
		
		// The title carries the list size, so a title T with three names becomes T(3). The value
		// is empty because the names go into llValueList below.
		setBatteryInfo(llBatteryInfo, includeRid, title + "(" + arrayList.size() + ")", "", resImage);
		
		LinearLayout llValueList = (LinearLayout) llBatteryInfo.findViewById(includeRid).findViewById(R.id.llValueList);
		
		// setBatteryInfo has already advanced the counter, so the test is inverted to give the
		// list the same stripe as its title. With a count of 12 the title is clear, the counter
		// becomes 13, and 13 is odd, so the list is clear too.
		int bgColor = Color.argb(200, 217, 242, 255);
		
		if(settingBatteryInfoCnt % 2 != 0){
			bgColor = Color.argb(0, 217, 242, 255);
		}
		
		llValueList.setBackgroundColor(bgColor);
		// The same views are reused when paging between records, so the previous record's names
		// are removed before the new ones are added.
		llValueList.removeAllViews();
		int cnt = 0;

		for (String name : arrayList) {
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			// One small black label per name, in list order.
			TextView text = new TextView(getApplicationContext());
			text.setTextColor(Color.BLACK);
			text.setTextSize(10);
			text.setLayoutParams(layout);
			text.setText(name);

			llValueList.addView(text);
			cnt++;
		}
		TextView view = (TextView) llBatteryInfo.findViewById(includeRid).findViewById(R.id.lblTitle);
	}
	
	private void setVisibleExpandItem(final LinearLayout llValueList, final boolean isVisible) {
		
		final View v = llValueList.getChildAt(_chViewCntApp);
		
		AlphaAnimation alpha;
		
		if(isVisible)
			alpha = new AlphaAnimation(0, 1);
		else
			alpha = new AlphaAnimation(1, 0);
		
		alpha.setDuration(50);
		alpha.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
								
				if(isVisible)
					v.setVisibility(View.VISIBLE);
				else
					v.setVisibility(View.GONE);
				
				_chViewCntApp++;
				llValueList.invalidate();
				
				if(llValueList.getChildCount() > _chViewCntApp){
					setVisibleExpandItem(llValueList, isVisible);
				}
			}
		});
		
		v.startAnimation(alpha);
		
	}
	
	

	private void initBateryInfo() {
		try{
			// A bad index or an entry of another type throws. The catch below prints it, and any
			// rows not yet filled keep the previous record's values.
			BatteryInfoDao dao = (BatteryInfoDao)_daoList.get(_currentIndex);
			
			
			lblDate.setText(dao.getDateDeviceFormat(getApplicationContext()));
			
			LinearLayout batteryInfos = (LinearLayout)this.findViewById(R.id.batteryInfo);
			// Each record is striped from zero, so its first row is transparent.
			settingBatteryInfoCnt = 0;
			
			// Row order fixes the stripes. These twelve rows take counts 0 to 11, so the first
			// shown list row gets count 12 and is clear; if the app list is empty, the service
			// list takes count 12 instead.
			setBatteryInfo(batteryInfos, R.id.infoDate, getString(R.string.date) ,
					dao.getDateDeviceFormat(getApplicationContext()),  R.drawable.battery_full);

			setBatteryInfo(batteryInfos, R.id.infoLevel, getString(R.string.level) ,
					dao.getLevelwithUnit(),  R.drawable.battery_full);
			
			setBatteryInfo(batteryInfos, R.id.infoFreeMemory, getString(R.string.freeMemory) ,
					dao.getFreeMemoryWithUnit(),  R.drawable.battery_full);
			
			setBatteryInfo(batteryInfos, R.id.infoStatus, getString(R.string.status) ,
					dao.getStatusFormat(getApplicationContext()),  R.drawable.battery_full);
			
			setBatteryInfo(batteryInfos, R.id.infoTemp, getString(R.string.temperatue) ,
					dao.getTempFormat(getApplicationContext()),  R.drawable.battery_full);
			
			setBatteryInfo(batteryInfos, R.id.infoBackLight, getString(R.string.backlight) ,
					dao.getBacklightFormat(),  R.drawable.battery_full);
			
			setBatteryInfo(batteryInfos, R.id.infoWifi, getString(R.string.wifi) ,
					dao.getUseWifiFormat(),  R.drawable.battery_full);
			
			setBatteryInfo(batteryInfos, R.id.info3G, getString(R.string.threeG) ,
					dao.getUse3GFormat(),  R.drawable.battery_full);
			
			setBatteryInfo(batteryInfos, R.id.infoBlueTooth, getString(R.string.Bluetooth) ,
					dao.getUseBlueToothFormat(),  R.drawable.battery_full);

			setBatteryInfo(batteryInfos, R.id.infoGps, getString(R.string.gps) ,
					dao.getUseGpsFormat(),  R.drawable.battery_full);

			setBatteryInfo(batteryInfos, R.id.infoSleep, getString(R.string.screen_on) ,
					dao.getScreenOnFormat(),  R.drawable.battery_full);
			
			setBatteryInfo(batteryInfos, R.id.infoFrontApp, getString(R.string.stand_app_name) ,
					dao.getFrontAppName(),  R.drawable.battery_full);
			
			setBatteryExpandInfo(batteryInfos, R.id.infoStandAppNum, getString(R.string.stand_app_names) ,
					dao.getStandAppNames(),  R.drawable.battery_full);

			setBatteryExpandInfo(batteryInfos, R.id.infoStandServiceNum, getString(R.string.stand_service_names) ,
					dao.getStandServiceNames(),  R.drawable.battery_full);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private void loadViews(){
		btnPrev = (ImageButton)findViewById(R.id.btnPrev);
		btnNext = (ImageButton)findViewById(R.id.btnNext);
		btnReturn = (ImageButton)findViewById(R.id.btnListView);
		
		lblDate = (TextView)findViewById(R.id.lblDate);
	}

	private void initListener() {
	}

	@Override
	public void onClick(View view) {
		// Next moves toward index 0 and stops there. Prev moves toward the end of the collection
		// and stops at its last entry.
		if(view == btnNext){
			if(_currentIndex == 0)
				return;
			_currentIndex --;
			initBateryInfo();
		}
		else if(view == btnPrev){
			// With 5 records and index 4, 5 <= 5 holds, so nothing changes.
			if(_daoList.count() <= _currentIndex + 1 )
				return;
			_currentIndex ++;
			initBateryInfo();
		}
		
		if(view == btnReturn){
			finish();
		}
	}
}

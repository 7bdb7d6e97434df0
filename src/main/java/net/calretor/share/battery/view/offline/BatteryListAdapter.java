/*
 * Turns a collection of battery records into list rows. getView inflates a row once, keeps its
 * sub-views in a ViewHolder stored as the row's tag, and fills that holder on every bind. During a
 * bind, loadViewList shows or hides columns from user preferences, rows are striped by position,
 * and isDayFirst decides whether a day header appears above the record. The holder being bound
 * lives in the shared _holder field, which loadViewList reads, so it must be set before that call.
 * loadNetworkImage separately loads a URL image into an ImageView through ImageLoder, using a
 * URL-keyed bitmap cache shared by all instances.
 */
package net.calretor.share.battery.view.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.calretor.framework.app.data.entity.Entity;
import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.framework.util.ImageLoadListener;
import net.calretor.framework.util.ImageLoder;
import net.calretor.framework.util.ImageUtil;
import net.calretor.share.battery.R;
import net.calretor.share.battery.dao.BatteryInfoDao;

public class BatteryListAdapter extends BaseAdapter {
	EntityCollection _list;
	/**
	 * Layout resource inflated for each new row, as passed to the constructor.
	 */
	int _rowRid = -1;
	protected Context _context = null;
	/**
	 * Holder of the row most recently bound in getView; the helpers read it instead of taking it
	 * as an argument.
	 */
	protected ViewHolder _holder = null;
	/**
	 * Bitmaps by URL, shared by every adapter instance and created on first use in
	 * loadNetworkImage.
	 */
	static HashMap<String, Bitmap> mCacheImages;
	
	public BatteryListAdapter(Context context, EntityCollection list, int rowRid) {
		_list = list;
		_rowRid = rowRid;
		_context = context;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, and an exception from count() is printed and also yields 0.
		int cnt = 0;
		
		try{
			if(_list != null)
				cnt = _list.count();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return cnt ;
	}

	@Override
	public BatteryInfoDao getItem(int position) {
		Entity value = _list.get(position);
		// Entries are cast to BatteryInfoDao; an entry of another type throws ClassCastException.
		return value == null ? null : (BatteryInfoDao)value;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void clearViewHolder(){
		// Needs a holder set by an earlier getView call; without one this throws.
		_holder.lblStandAppName = null;
		_holder = null;
	}
	
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		_holder = new ViewHolder();
		
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(_rowRid, null);
			
			_holder = new ViewHolder();
			_holder.lblDate = (TextView) rowView.findViewById(R.id.lblDate);
			_holder.lblLongRunningTime = (TextView) rowView.findViewById(R.id.lblLongRunningTime);
			_holder.lblLevel = (TextView) rowView.findViewById(R.id.lblLevel);
			_holder.lblStandAppName = (TextView)rowView.findViewById(R.id.lblStandAppName);
			
			_holder.lblTemp = (TextView)rowView.findViewById(R.id.lblTemp);
			_holder.lblFreeMemory =  (TextView)rowView.findViewById(R.id.lblFreeMemory);
			_holder.lblStatus=  (TextView)rowView.findViewById(R.id.lblStatus);
			_holder.lblWifi =  (TextView)rowView.findViewById(R.id.lblWifi);
			_holder.lbl3G =  (TextView)rowView.findViewById(R.id.lbl3G);
			_holder.lblBluetooth =  (TextView)rowView.findViewById(R.id.lblBluetooth);
			_holder.lblBrightness =  (TextView)rowView.findViewById(R.id.lblBrightness);
			_holder.llGroup = (LinearLayout)rowView.findViewById(R.id.llGroupTitle);
			_holder.lblGroupTitle = (TextView)rowView.findViewById(R.id.lblGroupTittle);
			_holder.llBg = (LinearLayout)rowView.findViewById(R.id.llBg);

			_holder.lblGps =  (TextView)rowView.findViewById(R.id.lblGps);
			_holder.lblStandAppNum=  (TextView)rowView.findViewById(R.id.lblStandAppNum);
			_holder.lblStandServiceNum=  (TextView)rowView.findViewById(R.id.lblStandServiceNum);
			
			// These views exist only in some row layouts. The fields stay null otherwise, and the
			// binding code below checks each one before use.
			if(rowView.findViewById(R.id.imgImage) != null)
				_holder.imgImage = (ImageView) rowView.findViewById(R.id.imgImage);
			if(rowView.findViewById(R.id.pbProgress) != null)
				_holder.pbProgress = (ProgressBar) rowView.findViewById(R.id.pbProgress);
			if(rowView.findViewById(R.id.lblModel) != null)
				_holder.lblModel = (TextView)rowView.findViewById(R.id.lblModel);
			
			if(rowView.findViewById(R.id.lblLocale) != null)
				_holder.lblLocale = (TextView)rowView.findViewById(R.id.lblLocale);
			
			if(rowView.findViewById(R.id.lblUserName) != null)
				_holder.lblUserName = (TextView)rowView.findViewById(R.id.lblUserName);
			
			if(rowView.findViewById(R.id.lblCount) != null)
				_holder.lblCount = (TextView)rowView.findViewById(R.id.lblCount);
			
			if(rowView.findViewById(R.id.cbCheckMark) != null)
				_holder.cbSelect = (CheckBox)rowView.findViewById(R.id.cbCheckMark);
			
			// The tag lets a recycled row skip every findViewById lookup.
			rowView.setTag(_holder);
		} else {
			_holder = (ViewHolder) rowView.getTag();
		}
		
		
		// Runs on every bind, so preference changes also reach recycled rows.
		loadViewList();
		
		BatteryInfoDao dao = getItem(position);

		if(dao != null ){
			// Even positions get an alpha 90 tint and odd ones a transparent tint, so the stripe
			// follows the position rather than the recycled view.
			if(position % 2 == 0){
				_holder.llBg.setBackgroundColor(Color.argb(90, 217, 242, 255));
			}else{
				_holder.llBg.setBackgroundColor(Color.argb(0, 217, 242, 255));
			}
			
			SimpleDateFormat dateFormat = new SimpleDateFormat(_context.getString(R.string.row_group_title_date_format));
			
		    Date currentDt = new Date();
		    
		    // The value from getDate() is read as milliseconds since the epoch.
		    currentDt.setTime(dao.getDate());
    		
			if(_holder.llGroup != null){
			    // A recycled row may still show a header from its last bind, so the GONE branch
			    // matters as much as the VISIBLE one.
			    if(isDayFirst(position)){
			    	_holder.llGroup.setVisibility(View.VISIBLE);
			    	_holder.lblGroupTitle.setText(dateFormat.format(currentDt));
			    }else{
			    	_holder.llGroup.setVisibility(View.GONE);
			    }
			}
			
			String dtFormat = dao.getDateTimeFormat(_context.getApplicationContext());

			// Unlike the other labels this one is not null-checked, so every row layout used here
			// needs lblDate.
			_holder.lblDate.setText(dtFormat);
			
			if(_holder.lblLevel != null)
				_holder.lblLevel.setText(dao.getLevelwithUnit());
			
			if(_holder.lblStandAppName != null)
				_holder.lblStandAppName.setText(dao.getFrontAppName());
			
			if(_holder.lblGps != null)
				_holder.lblGps.setText(dao.getUseGpsFormat());
			
			if(_holder.lblStandAppNum != null)
				_holder.lblStandAppNum.setText(dao.getStandAppString());
			
			if(_holder.lblStandServiceNum != null)
				_holder.lblStandServiceNum.setText(dao.getStandServiceString());
			
			if(_holder.lblFreeMemory != null)
				_holder.lblFreeMemory.setText(dao.getFreeMemoryWithUnit());
			
			
			if(_holder.lblTemp != null)
				_holder.lblTemp.setText(dao.getTempFormat(_context));
			
			if(_holder.lblStatus != null)
				_holder.lblStatus.setText(dao.getStatusFormat(_context));
			
			if(_holder.lblWifi != null)
				_holder.lblWifi.setText(dao.getUseWifiFormat());
			
			if(_holder.lbl3G != null)
				_holder.lbl3G.setText(dao.getUse3GFormat());
			
			if(_holder.lblBluetooth != null)
				_holder.lblBluetooth.setText(dao.getUseBlueToothFormat());
			
			if(_holder.lblBrightness != null)
				_holder.lblBrightness.setText(dao.getBacklightFormat());
		}
		
		return rowView;
	}

	private void loadViewList() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		
		// Each call pairs a preference key, stored as a string resource, with the label it
		// controls.
		showListColumn(prefs, R.string.ids_list_show_temp, _holder.lblTemp);
		showListColumn(prefs, R.string.ids_list_show_status, _holder.lblStatus);
		showListColumn(prefs, R.string.ids_list_show_backlight, _holder.lblBrightness);
		showListColumn(prefs, R.string.ids_list_show_wifi, _holder.lblWifi);
		showListColumn(prefs, R.string.ids_list_show_3g, _holder.lbl3G);
		showListColumn(prefs, R.string.ids_list_show_bt, _holder.lblBluetooth);
		showListColumn(prefs, R.string.ids_list_show_gps, _holder.lblGps);
		showListColumn(prefs, R.string.ids_list_show_free_memory, _holder.lblFreeMemory);
		showListColumn(prefs, R.string.ids_list_show_stand_app, _holder.lblStandAppNum);
		showListColumn(prefs, R.string.ids_list_show_stand_service, _holder.lblStandServiceNum);
		showListColumn(prefs, R.string.ids_list_show_current_app, _holder.lblStandAppName);
	}
	
	private void showListColumn(SharedPreferences prefs, int keyId, TextView v){
		if(v != null){
			// A missing preference counts as true, so columns stay shown until the user turns them
			// off.
			if(!prefs.getBoolean(_context.getString(keyId), true))
				v.setVisibility(View.GONE);
			else
				v.setVisibility(View.VISIBLE);
		}
	}
	
	protected boolean isDayFirst(int position){
		boolean isDayFirst = false;
		
		// The first row always starts a day.
		if(position == 0 || _list.count() == 0)
			return true;
		
        Date dtPrev = new Date();
        // Only the neighbouring entry is compared, so headers group records only where same-day
        // records are adjacent; for example, 23:50 followed by 00:10 on the next day gives true.
        BatteryInfoDao prevData = ((BatteryInfoDao)_list.get(position-1));
        dtPrev.setTime(prevData.getDate());
		
        Date dtCurrent = new Date();
        BatteryInfoDao currentData = ((BatteryInfoDao)_list.get(position));
        dtCurrent.setTime(currentData.getDate());

		// Compares the calendar day (year, month and day of month) in the default time zone.
		if(dtCurrent.getDate() != dtPrev.getDate() || dtCurrent.getMonth() != dtPrev.getMonth()
				|| dtCurrent.getYear() != dtPrev.getYear())
			isDayFirst = true;

		return isDayFirst;
	}
	
	public void loadNetworkImage(final String urlString, final ImageView view, final ProgressBar pb) {
		ImageLoadListener loadListener = new ImageLoadListener() {

			String mKey;
			ImageView mImageView;
			ProgressBar mProgressBarView;
			
			
			@Override
			public void init() {
				mImageView = view;
				mProgressBarView = pb;
				mKey = urlString;
				// Tagging the view with its URL lets onPostExecute drop a result when the view has
				// since been given another URL.
				view.setTag(urlString);
				
				// The cache is created here, so doInBackground depends on init having run first.
				if(mCacheImages == null){
					mCacheImages = new HashMap<String, Bitmap>();
				}
				
				// On a cache hit the view is left as it is. Otherwise the progress bar, if one is
				// given, replaces the image; without one the image is made invisible but keeps its
				// space.
				if(!mCacheImages.containsKey(mKey)){
						if(mProgressBarView != null){
							mProgressBarView.setVisibility(View.VISIBLE);
							mImageView.setVisibility(View.GONE);
						}else{
							mImageView.setVisibility(View.INVISIBLE);
						}
				}
			}

			@Override
			public void onPostExecute(Object result) {
				if(mProgressBarView != null) mProgressBarView.setVisibility(View.GONE);
				
				if (result == null) {
	                // A failed load is replaced by a drawable, which is not a Bitmap; it is set as
	                // the view's image so that no earlier row's image stays.
	                result = _context.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
				}

				// The image is set only if the view still carries this request's URL.
				if (mImageView != null && mImageView.getTag() != null && mImageView.getTag().equals(mKey)) {
                    Bitmap bmp = result instanceof Bitmap ? (Bitmap) result : null;
                    
                    if (bmp == null) {
                    	mImageView.setImageDrawable((Drawable) result);
                    	mImageView.setVisibility(View.VISIBLE);
                    	
                    } else {
                    	mImageView.setImageBitmap(bmp);
                    	mImageView.setVisibility(View.VISIBLE);
                    }
                }
				
			}

			@Override
			public Object doInBackground() {
				
				Bitmap bmp = null;
				
				// A cache hit skips the download. A failed or out-of-memory load returns null and
				// is not cached, so the next call for that URL tries again.
				if(mCacheImages.containsKey(mKey)){
					bmp = mCacheImages.get(mKey);
				}else
				{
					try {
						bmp = ImageUtil.resizeFromUrl(urlString, 1, false);
					} catch(OutOfMemoryError e){
						return null;
					}
					
					if(bmp == null)
						return null;
					
					mCacheImages.put(mKey, bmp);
				}
				return bmp;
			}
		};
		
		ImageLoder async = new ImageLoder(this._context, loadListener, false);
		
		async.run();
	}
	

	/**
	 * Sub-views of one row; the optional ones stay null when the row layout lacks them.
	 */
	public static class ViewHolder {
		public TextView lblDate;
		public TextView lblLongRunningTime;
		public TextView lblModel;
		public TextView lblLevel;
		public TextView lblStandAppName;
		public TextView lblTemp;
		public TextView lblStatus;
		public TextView lblFreeMemory;
		public TextView lblWifi;
		public TextView lbl3G;
		public TextView lblBluetooth;
		public TextView lblBrightness;
		public TextView lblGps;
		public TextView lblStandAppNum;
		public TextView lblStandServiceNum;
		
		public TextView lblLocale;
		public TextView lblUserName;
		public TextView lblCount;
		
		public TextView lblRowNo;
		public LinearLayout llGroup;
		public TextView lblGroupTitle;
		public LinearLayout llBg;
		
		public ImageView imgImage;
		public ProgressBar pbProgress;
		public CheckBox cbSelect;
	}
}

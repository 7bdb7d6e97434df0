/*
 * Builds the rows of the online user list: each row shows one user's battery summary, a date
 * header on the first row of each day, and a checkbox for picking users to compare. The checkbox
 * state comes from the graph selection held in the application object. Ticking or unticking
 * changes that selection and writes back into BatteryOnlineActivity: footer visibility, the
 * compare button and _isSelectChange. The activity's _checkType decides whether the checkboxes are
 * shown.
 */
package net.calretor.share.battery.view.online;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.calretor.framework.app.data.entity.EntityCollection;
import net.calretor.share.battery.BatteryApplication;
import net.calretor.share.battery.R;
import net.calretor.share.battery.dao.BatteryInfoDao;
import net.calretor.share.battery.view.offline.BatteryListAdapter;

public class BatteryOnlineListAdapter extends BatteryListAdapter {
	BatteryApplication _app = null;
	/**
	 * The activity whose fields the checkbox listener and the mode check read and change.
	 */
	BatteryOnlineActivity _parentView = null;
	/**コンストラクタ
	 * @param context Contextオブジェクト
	 * @param list リストのデータセット
	 * @param rowRid レイアウトのリソースID
	 */
	public BatteryOnlineListAdapter(Context context, EntityCollection list,
			int rowRid,BatteryOnlineActivity batteryOnlineActivity) {
		super(context, list, rowRid);
		_app = (BatteryApplication)context.getApplicationContext();
		_parentView = batteryOnlineActivity;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		BatteryInfoDao dao = this.getItem(position);
		SimpleDateFormat dateFormat = new SimpleDateFormat(_context.getString(R.string.row_group_title_date_format));
		Date currentDt = new Date();
		currentDt.setTime(dao.getDate());
		//グループヘッダ処理
		if (_holder.llGroup != null) {
			// A date header shows only on a row that isDayFirst reports as the first of its day,
			// formatted with the row_group_title_date_format pattern.
			if (isDayFirst(position)) {
				_holder.llGroup.setVisibility(View.VISIBLE);
				_holder.lblGroupTitle.setText(dateFormat.format(currentDt));
			} else {
				_holder.llGroup.setVisibility(View.GONE);
			}
		}
		//イメージ
		loadNetworkImage(dao.getImagePath(), _holder.imgImage,_holder.pbProgress);
		String dtFormat = dao.getDateTimeFormat(_context.getApplicationContext());
		_holder.lblDate.setText(dtFormat);
		_holder.lblLongRunningTime.setText(dao.getLongRunningBattery());
		_holder.lblLocale.setText(dao.getLocaleDisplay());
		_holder.lblModel.setText(dao.getModel());
		_holder.lblUserName.setText(dao.getUserName());
		_holder.lblCount.setText(dao.getDataCount());
		_holder.cbSelect.setTag(dao);
		// The old listener is removed before setChecked, so restoring the state on a reused row
		// does not fire it and change the selection.
		_holder.cbSelect.setOnCheckedChangeListener(null);
		if (_app.getOnlineSelectGraphUsersContainsKey(dao.getUserId())) {
			_holder.cbSelect.setChecked(true);
		} else {
			_holder.cbSelect.setChecked(false);
		}
		// Compare needs two or more users. With 2 ticked, the footer shows and the compare button
		// is enabled; with 1 or 0, both are turned off. Any change marks the chart for a new
		// fetch.
		_holder.cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				BatteryInfoDao dao = (BatteryInfoDao) buttonView.getTag();
				if (isChecked) {
					_app.addOnlineSelectGraph(dao);
				} else {
					_app.removeOnlineSelectGraph(dao);
				}
				if (_app.getOnlineSelectGraphUsers().size() > 1) {
					_parentView._llFooter.setVisibility(View.VISIBLE);
					_parentView._btnFooterGraphView.setEnabled(true);
				} else {
					_parentView._llFooter.setVisibility(View.GONE);
					_parentView._btnFooterGraphView.setEnabled(false);
				}
				_parentView._isSelectChange = true;
			}
		});
		// Show or hide the selection checkbox with a slide/fade animation
		if (_parentView._checkType == BatteryOnlineActivity.CHECK_MARK_OFF) {
			_parentView._llFooter.setVisibility(View.GONE);
			if  (_holder.cbSelect.getVisibility() != View.GONE) {
				
				_holder.cbSelect.setVisibility(View.GONE);
				AnimationSet setAnimation = new AnimationSet(true);
				AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
		        setAnimation.addAnimation(alpha);
		        TranslateAnimation trans = new TranslateAnimation(1.0f, -100.0f, 0.0f, 0.0f);
		        setAnimation.addAnimation(trans);
		        setAnimation.setDuration(500);
		        _holder.cbSelect.startAnimation(setAnimation);
			}
        } else {
        	if  (_holder.cbSelect.getVisibility() != View.VISIBLE) {
        		_holder.cbSelect.setVisibility(View.VISIBLE);
        		AnimationSet setAnimation = new AnimationSet(true);
        		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        		setAnimation.addAnimation(alpha);
        		TranslateAnimation trans = new TranslateAnimation(-100.0f, 0.0f, 0.0f, 0.0f);
        		setAnimation.addAnimation(trans);
        		setAnimation.setDuration(500);
        		_holder.cbSelect.startAnimation(setAnimation);
        	}
        }
		return view;
	}


}

/*
 * Holds one record of chart and filter settings on top of the Entity base class, with every value
 * stored under a column-name constant registered in the constructor. The show-axis flags pick a
 * second chart axis: setSecondAxisType turns on at most one flag, and getSecondAxisType reads the
 * flags back as an AXIS_* code. The filter fields hold small codes that getFilterNameValuePair and
 * getDetailNameValuePair turn into HTTP request parameters, leaving out any filter set to "all".
 * The day filter is stored negated and flipped back on every read for sending or display. The
 * filter count is kept in the default SharedPreferences rather than in the record, so every
 * instance sees the same value.
 */
package net.calretor.share.battery.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.calretor.framework.app.data.entity.Entity;
import net.calretor.share.battery.BatteryApplication;
import net.calretor.share.battery.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AttributeDao extends Entity{

	/**
	 * Codes for the second chart axis, passed to setSecondAxisType and returned as decimal text by
	 * getSecondAxisType; AXIS_NO (0) means no show-axis flag is set.
	 */
	public static final int AXIS_NO = 0;
	public static final int AXIS_TEMP = 1;
	public static final int AXIS_FREE_MEMORY = 2;
	public static final int AXIS_BACKLIGHT = 3;
	public static final int AXIS_WIFI = 4;
	public static final int AXIS_3G = 5;
	public static final int AXIS_BLUE_TOOTH =6;
	public static final int AXIS_GPS =7;
	public static final int AXIS_STAND_APP_NUM =8;
	public static final int AXIS_STAND_SERVICE_NUM =9;
	public static final int AXIS_BATTERT_STATUS = 10;
	/**
	 * Three-state codes for the wifi, 3G, Bluetooth and GPS filters. Stored codes differ from what
	 * is sent: FILTER_ON (1) is sent as "1", FILTER_OFF (2) as "0", and FILTER_ALL adds no
	 * parameter.
	 */
	public static final int FILTER_OFF = 2;
	public static final int FILTER_ON = 1;
	public static final int FILTER_ALL = 0;
	
	/**
	 * Battery-status filter codes; FILTER_STATUS_BATTERY (1) is sent as "4", FILTER_STATUS_CHARGE
	 * (2) as "2", and FILTER_STATUS_ALL adds no parameter.
	 */
	public static final int FILTER_STATUS_ALL = 0;
	public static final int FILTER_STATUS_BATTERY = 1;
	public static final int FILTER_STATUS_CHARGE = 2;
	
	public static final String TABLE_NAME = "attribute";

	/**
	 * Column names, used as keys into the base entity and also as parameter names in the request
	 * lists below.
	 */
	public static final String COL_AUTO_NO = "auto_no";
	public static final String COL_SHOW_AXIS_TEMP = "show_axis_temp";
	public static final String COL_SHOW_AXIS_FREEMEMORY = "show_axis_free_memory";
	public static final String COL_SHOW_AXIS_BACKLIGHT = "show_axis_backlight";
	public static final String COL_SHOW_AXIS_WIFI = "show_axis_wifi";
	public static final String COL_SHOW_AXIS_3G = "show_axis_3g";
	public static final String COL_SHOW_AXIS_BLUETOOTH = "show_axis_bluetooth";
	public static final String COL_SHOW_AXIS_GPS = "show_axis_gps";
	public static final String COL_SHOW_AXIS_STANDAPPNUM = "show_axis_stand_app_num";
	public static final String COL_SHOW_AXIS_STANDSERVICENUM = "show_axis_stand_service_num";
	public static final String COL_SHOW_AXIS_BATTERY_STATUS = "show_axis_battery_status";

	/**
	 * Not registered in the constructor; it serves only as a parameter name, while the count
	 * itself is read from the preferences key "filter_count", which has the same text.
	 */
	public static final String COL_FILTER_COUNT= "filter_count";
	public static final String COL_FILTER_USER_IDS= "filter_user_ids";
	public static final String COL_FILTER_USER_NAMES = "filter_user_names";
	public static final String COL_FILTER_BATTERY_STATUS = "filter_battery_status";
	public static final String COL_FILTER_LOCALE = "filter_locale";
	public static final String COL_FILTER_MODEL = "filter_model";
	public static final String COL_FILTER_GPS = "filter_gps";
	public static final String COL_FILTER_3G = "filter_3g";
	public static final String COL_FILTER_BLUETOOTH= "filter_bluetooth";
	public static final String COL_FILTER_STANDAPPNUM = "filter_stand_app_num";
	public static final String COL_FILTER_STANDSERVICENUM = "filter_stand_service_num";
	public static final String COL_FILTER_WIFI = "filter_wifi";
	/**
	 * The column text is "filter_load_day" and it holds the day count negated, so 720 days is
	 * stored as -720.
	 */
	public static final String COL_FILTER_LOAD_HOUR = "filter_load_day";
	public static final String COL_CPU_ITEMS = "cpu_items";

	/**
	 * Same text as the separator that setFilterUserIds(HashMap) puts between ids.
	 */
	public static final String USER_SPLIT_CHART = ",";
	
	/**
	 * Registers each column with the base Entity under the "attribute" table; COL_AUTO_NO is the
	 * only one passed the extra true flag. Any new column needs an add call here before its getter
	 * or setter can use it.
	 */
	public AttributeDao() {
		super(TABLE_NAME);
		super.add(COL_AUTO_NO, 1, true);
		super.add(COL_SHOW_AXIS_TEMP, 1);
		super.add(COL_SHOW_AXIS_FREEMEMORY, 1);
		super.add(COL_SHOW_AXIS_BACKLIGHT, 1);
		super.add(COL_SHOW_AXIS_WIFI, 1);
		super.add(COL_SHOW_AXIS_3G, 1);
		super.add(COL_SHOW_AXIS_GPS, 1);
		super.add(COL_SHOW_AXIS_STANDAPPNUM, 1);
		super.add(COL_SHOW_AXIS_STANDSERVICENUM, 1);
		super.add(COL_SHOW_AXIS_BLUETOOTH, 1);		
		super.add(COL_SHOW_AXIS_BATTERY_STATUS, 1);
		
		super.add(COL_FILTER_BATTERY_STATUS, 1);
		super.add(COL_FILTER_GPS, 1);
		super.add(COL_FILTER_3G, 1);
		super.add(COL_FILTER_WIFI, 1);
		super.add(COL_FILTER_BLUETOOTH, 1);
		super.add(COL_FILTER_STANDAPPNUM, 1);
		super.add(COL_FILTER_STANDSERVICENUM, 1);
		super.add(COL_FILTER_LOAD_HOUR, 1);
		super.add(COL_FILTER_LOCALE, 0);
		super.add(COL_FILTER_MODEL, 0);
		super.add(COL_FILTER_USER_IDS, 0);
		super.add(COL_FILTER_USER_NAMES, 0);
		super.add(COL_CPU_ITEMS, 0);
	}

	/**
	 * Every flag the switch below can set is cleared first, so at most one of them stays on
	 * afterwards. An axisType with no case leaves them all off.
	 */
	public void setSecondAxisType(int axisType){
		setShowAxisBatteryStatus(false);
		setShowAxis3G(false);
		setShowAxisWifi(false);
		setShowAxisBackLight(false);
		setShowAxisBlueTooth(false);
		setShowAxisFreeMemory(false);
		setShowAxisTemp(false);
		setShowAxisGps(false);
		setShowAxisStandAppNum(false);
		setShowAxisStandServiceNum(false);
		switch (axisType) {
		// Every flag is already off from the clears above, so this case just leaves the record
		// with no second axis.
		case AXIS_NO:
			setShowAxis3G(false);
			setShowAxisWifi(false);
			setShowAxisBackLight(false);
			setShowAxisBlueTooth(false);
			setShowAxisFreeMemory(false);
			setShowAxisTemp(false);
			setShowAxisGps(false);
			setShowAxisStandAppNum(false);
			setShowAxisStandServiceNum(false);
			break;
		case AXIS_TEMP:			
			setShowAxisTemp(true);
			break;
			
		case AXIS_FREE_MEMORY:
			setShowAxisFreeMemory(true);
			break;

		case AXIS_BACKLIGHT:
			setShowAxisBackLight(true);
			break;

		case AXIS_WIFI:
			setShowAxisWifi(true);
			break;
			
		case AXIS_3G:
			setShowAxis3G(true);
			break;
			
		case AXIS_BLUE_TOOTH:
			setShowAxisBlueTooth(true);
			break;
		
		case AXIS_GPS:
			setShowAxisGps(true);
			break;
		case AXIS_STAND_APP_NUM:
			setShowAxisStandAppNum(true);
			break;
		case AXIS_STAND_SERVICE_NUM:
			setShowAxisStandServiceNum(true);
			break;
		case AXIS_BATTERT_STATUS:
			setShowAxisBatteryStatus(true);
			break;
		}
	}
	/**
	 * Tests the flags in a fixed order (3G, backlight, battery status, Bluetooth, free memory,
	 * GPS, app count, service count, temperature, wifi) and returns the first one set, so the
	 * order only matters when several are on. Example: after setSecondAxisType(AXIS_WIFI) only the
	 * wifi flag is true, every earlier test fails, and "4" is returned; with no flag set, "0" is
	 * returned.
	 */
	public String getSecondAxisType(){
		
		int selectAxis = AttributeDao.AXIS_NO;
		
		if (isShowAxis3G()) {
			selectAxis = AttributeDao.AXIS_3G;
		} else if(isShowAxisBackLight()){
			selectAxis = AttributeDao.AXIS_BACKLIGHT;
		} else if(isShowAxisBatteryStatus()){
			selectAxis = AttributeDao.AXIS_BATTERT_STATUS;
		} else if(isShowAxisBlueTooth()){
			selectAxis = AttributeDao.AXIS_BLUE_TOOTH;
		} else if(isShowAxisFreeMemory()){
			selectAxis = AttributeDao.AXIS_FREE_MEMORY;
		} else if(isShowAxisGps()){
			selectAxis = AttributeDao.AXIS_GPS;
		} else if(isShowAxisStandAppNum()){
			selectAxis = AttributeDao.AXIS_STAND_APP_NUM;
		} else if(isShowAxisStandServiceNum()){
			selectAxis = AttributeDao.AXIS_STAND_SERVICE_NUM;
		} else if(isShowAxisTemp()){
			selectAxis = AttributeDao.AXIS_TEMP;
		} else if(isShowAxisWifi()){
			selectAxis = AttributeDao.AXIS_WIFI;
		}
		return String.valueOf(selectAxis);
	}
	
	/**
	 * Each isShowAxis/setShowAxis pair below reads or writes one show-axis column through the base
	 * class's int-to-boolean helpers.
	 */
	public boolean isShowAxisTemp(){
		return getIntToBoolValue(COL_SHOW_AXIS_TEMP);
	}
	
	public void setShowAxisTemp(boolean showAxisTemp){
		setBoolToIntValue(COL_SHOW_AXIS_TEMP, showAxisTemp);
	}

	public boolean isShowAxisFreeMemory(){
		return getIntToBoolValue(COL_SHOW_AXIS_FREEMEMORY);
	}
	
	public void setShowAxisFreeMemory(boolean showAxisFreeMemory){
		setBoolToIntValue(COL_SHOW_AXIS_FREEMEMORY, showAxisFreeMemory);
	}
	
	public boolean isShowAxisBackLight(){
		return getIntToBoolValue(COL_SHOW_AXIS_BACKLIGHT);
	}
	
	public void setShowAxisBackLight(boolean showAxisBacklight){
		setBoolToIntValue(COL_SHOW_AXIS_BACKLIGHT, showAxisBacklight);
	}
	
	public boolean isShowAxisWifi(){
		return getIntToBoolValue(COL_SHOW_AXIS_WIFI);
	}
	
	public void setShowAxisWifi(boolean showAxisWifi){
		setBoolToIntValue(COL_SHOW_AXIS_WIFI, showAxisWifi);
	}
	
	public boolean isShowAxis3G(){
		return getIntToBoolValue(COL_SHOW_AXIS_3G);
	}
	
	public boolean isShowAxisBatteryStatus(){
		return getIntToBoolValue(COL_SHOW_AXIS_BATTERY_STATUS);
	}
	
	public void setShowAxisBatteryStatus(boolean showAxisBatteryStatus){
		setBoolToIntValue(COL_SHOW_AXIS_BATTERY_STATUS, showAxisBatteryStatus);
	}
	
	public void setShowAxis3G(boolean showAxis3G){
		setBoolToIntValue(COL_SHOW_AXIS_3G, showAxis3G);
	}

	public boolean isShowAxisBlueTooth(){
		return getIntToBoolValue(COL_SHOW_AXIS_BLUETOOTH);
	}
	
	public void setShowAxisBlueTooth(boolean showAxis){
		setBoolToIntValue(COL_SHOW_AXIS_BLUETOOTH, showAxis);
	}
	
	/**
	 * Takes a FILTER_STATUS_* code, which the request builders translate into "4" or "2".
	 */
	public void setFilterBatteryStatus(int status){
		setValue(COL_FILTER_BATTERY_STATUS, status);
	}
	public void setFilterModel(String model){
		setValue(COL_FILTER_MODEL, model);
	}
	public void setFilterLocale(String locale){
		setValue(COL_FILTER_LOCALE, locale);
	}
	/**
	 * Writes the same column as setFilter3G, so either setter can be used.
	 */
	public void setFilter3g(int status){
		setValue(COL_FILTER_3G, status);
	}
	
	/**
	 * Stored as plain text; none of the request lists or the summary text in this class include
	 * it.
	 */
	public void setCpuItems(String items){
		setValue(COL_CPU_ITEMS, items);
	}
	public void setFilterGps(int status){
		setValue(COL_FILTER_GPS, status);
	}
	
	/**
	 * Returns the stored FILTER_* code, not the "1"/"0" that is sent.
	 */
	public int getFilter3G(){
		return getIntValue(COL_FILTER_3G);
	}
	
	public String getCpuItems(){
		return getValue(COL_CPU_ITEMS);
	}
	
	public int getFilterGps(){
		return getIntValue(COL_FILTER_GPS);
	}
	
	public void setFilter3G(int status){
		setValue(COL_FILTER_3G, status);
	}
	
	public int getFilterWifi(){
		return getIntValue(COL_FILTER_WIFI);
	}
	
	public void setFilterWifi(int status){
		setValue(COL_FILTER_WIFI, status);
	}
	
	public int getFilterBlueTooth(){
		return getIntValue(COL_FILTER_BLUETOOTH);
	}
	
	public void setFilterBlueTooth(int status){
		setValue(COL_FILTER_BLUETOOTH, status);
	}
	
	public int getFilterBatteryStatus(){
		return getIntValue(COL_FILTER_BATTERY_STATUS);
	}	
	
	/**
	 * Stores the negated count: setDayFilter(720) writes -720, and the request builders and
	 * getFilterStrings multiply by -1 again to get 720 back.
	 */
	public void setDayFilter(int dayFilter){
		setValue(COL_FILTER_LOAD_HOUR, dayFilter*(-1));
	}
	/**
	 * Returns the stored, negated value, for example -720 after setDefault, and callers flip the
	 * sign before sending or showing it. When nothing is stored, -720 is returned in the same form.
	 */
	public int getFilterDay(){
		return getIntValue(COL_FILTER_LOAD_HOUR,-720);
	}
	
	
	
	public boolean isShowAxisGps(){
		return getIntToBoolValue(COL_SHOW_AXIS_GPS);
	}
	
	public void setShowAxisGps(boolean showAxisGps){
		setBoolToIntValue(COL_SHOW_AXIS_GPS, showAxisGps);
	}
	
	public boolean isShowAxisStandAppNum(){
		return getIntToBoolValue(COL_SHOW_AXIS_STANDAPPNUM);
	}
	
	public void setShowAxisStandAppNum(boolean showAxisStandAppNum){
		setBoolToIntValue(COL_SHOW_AXIS_STANDAPPNUM, showAxisStandAppNum);
	}
	
	public boolean isShowAxisStandServiceNum(){
		return getIntToBoolValue(COL_SHOW_AXIS_STANDSERVICENUM);
	}
	
	public void setShowAxisStandServiceNum(boolean showAxisStandServiceNum){
		setBoolToIntValue(COL_SHOW_AXIS_STANDSERVICENUM, showAxisStandServiceNum);
	}
	
	public int getFilterStandAppNum(){
		return getIntValue(COL_FILTER_STANDAPPNUM);
	}
	
	public void setFilterStandAppNum(int status){
		setValue(COL_FILTER_STANDAPPNUM, status);
	}
	
	public int getFilterStandServiceNum(){
		return getIntValue(COL_FILTER_STANDSERVICENUM);
	}
	public String getFilterModel(){
		return getValue(COL_FILTER_MODEL);
	}
	
	public String getFilterLocale(){
		return getValue(COL_FILTER_LOCALE);
	}
	
	public void setFilterStandServiceNum(int status){
		setValue(COL_FILTER_STANDSERVICENUM, status);
	}

	/**
	 * Returns a new, empty AttributeDao with the same registered columns, not a copy of this
	 * record's values.
	 */
	@Override
	public Entity getInstance() {
		return new AttributeDao();
	}
	
	
	/**
	 * The list holds only the user-id pair and is empty when the ids are null or an empty string,
	 * as after clearFilterUserIds.
	 */
	public List<NameValuePair> getFilterNameValuePairWithUserID(Context _context) {
		List<NameValuePair> result = new ArrayList<NameValuePair>();

		// filter_user_ids
		if (getFilterUserIds() != null && getFilterUserIds().length() > 0) {
			result.add(new BasicNameValuePair(COL_FILTER_USER_IDS, getFilterUserIds()));
		}

		return result;
	}	
	
	/**
	 * Builds the full filter query in a fixed order: locale, model, user ids, count, load days,
	 * battery status, wifi, 3G, Bluetooth, GPS. Each filter is left out when it equals its "all"
	 * value, except load days, which is always sent.
	 */
	public List<NameValuePair> getFilterNameValuePair(Context context) {
		List<NameValuePair> result = new ArrayList<NameValuePair>();
		//locale
		if(!getFilterLocale().equals(context.getString(R.string.all_filter)) ){
			result.add(new BasicNameValuePair(COL_FILTER_LOCALE, getFilterLocale()));
		}
		//model
		if(!getFilterModel().equals(context.getString(R.string.all_filter)) ){
			result.add(new BasicNameValuePair(COL_FILTER_MODEL, getFilterModel()));
		}
		// filter_user_ids
		if (getFilterUserIds() != null && getFilterUserIds().length() > 0) {
			result.add(new BasicNameValuePair(COL_FILTER_USER_IDS, getFilterUserIds()));
		}

		// filter_count
		if (!getFilterCount(context).equals(context.getString(R.string.all_filter))) {
			result.add(new BasicNameValuePair(COL_FILTER_COUNT, getFilterCount(context)));
		}
		// filter_load_day
		result.add(new BasicNameValuePair(COL_FILTER_LOAD_HOUR, String.valueOf(getFilterDay()*(-1))));


		// filter_battery_status
		if (getFilterBatteryStatus() != AttributeDao.FILTER_STATUS_ALL) {
			if (getFilterBatteryStatus() == AttributeDao.FILTER_STATUS_BATTERY) {
				result.add(new BasicNameValuePair(COL_FILTER_BATTERY_STATUS,
						String.valueOf(4)));
			} else if (getFilterBatteryStatus() == AttributeDao.FILTER_STATUS_CHARGE) {
				result.add(new BasicNameValuePair(COL_FILTER_BATTERY_STATUS, 
						String.valueOf(2)));
			}

		}
		// filter_wifi
		if (getFilterWifi() != AttributeDao.FILTER_ALL) {
			if (getFilterWifi() == AttributeDao.FILTER_ON) {
				result.add(new BasicNameValuePair(COL_FILTER_WIFI, String.valueOf(1)));
			} else if (getFilterWifi() == AttributeDao.FILTER_OFF) {
				result.add(new BasicNameValuePair(COL_FILTER_WIFI, String.valueOf(0)));
			}
		}
		// filter_3g
		if (getFilter3G() != AttributeDao.FILTER_ALL) {
			if (getFilter3G() == AttributeDao.FILTER_ON) {
				result.add(new BasicNameValuePair(COL_FILTER_3G, String.valueOf(1)));
			} else if (getFilter3G() == AttributeDao.FILTER_OFF) {
				result.add(new BasicNameValuePair(COL_FILTER_3G, String.valueOf(0)));
			}
		}
		// filter_bluetooth
		if (getFilterBlueTooth() != AttributeDao.FILTER_ALL) {
			if (getFilterBlueTooth() == AttributeDao.FILTER_ON) {
				result.add(new BasicNameValuePair(COL_FILTER_BLUETOOTH, String.valueOf(1)));
			} else if (getFilterBlueTooth() == AttributeDao.FILTER_OFF) {
				result.add(new BasicNameValuePair(COL_FILTER_BLUETOOTH, String
						.valueOf(0)));
			}
		}

		// filter_gps
		if (getFilterGps() != AttributeDao.FILTER_ALL) {
			if (getFilterGps() == AttributeDao.FILTER_ON) {
				result.add(new BasicNameValuePair(COL_FILTER_GPS, String.valueOf(1)));
			} else if (getFilterGps() == AttributeDao.FILTER_OFF) {
				result.add(new BasicNameValuePair(COL_FILTER_GPS, String.valueOf(0)));
			}
		}

		return result;
	}


	public String getFilterUserIds() {
		return getValue(AttributeDao.COL_FILTER_USER_IDS);
	}
	public void setFilterUserIds(String user_ids) {
		setValue(AttributeDao.COL_FILTER_USER_IDS,user_ids);
	}
	public String getFilterUserNames() {
		return getValue(AttributeDao.COL_FILTER_USER_NAMES);
	}
	public void setFilterUserNames(String user_names) {
		setValue(AttributeDao.COL_FILTER_USER_NAMES,user_names);
	}	
	
	/**
	 * Differs from getFilterNameValuePair in that the user-id pair always comes from the
	 * application object's getRequestUserID, not from the stored ids, and locale, model and count
	 * are never sent. The context's application context must be a BatteryApplication, or the cast
	 * throws ClassCastException.
	 */
	public List<NameValuePair> getDetailNameValuePair(Context context) {
		List<NameValuePair> result = new ArrayList<NameValuePair>();
		BatteryApplication app = (BatteryApplication)context.getApplicationContext();
		// filter_user_ids
		result.add(new BasicNameValuePair(COL_FILTER_USER_IDS, app.getRequestUserID()));

		// filter_load_day
		result.add(new BasicNameValuePair(COL_FILTER_LOAD_HOUR, String.valueOf(getFilterDay()*(-1))));


		// filter_battery_status
		if (getFilterBatteryStatus() != AttributeDao.FILTER_STATUS_ALL) {
			if (getFilterBatteryStatus() == AttributeDao.FILTER_STATUS_BATTERY) {
				result.add(new BasicNameValuePair(COL_FILTER_BATTERY_STATUS,
						String.valueOf(4)));
			} else if (getFilterBatteryStatus() == AttributeDao.FILTER_STATUS_CHARGE) {
				result.add(new BasicNameValuePair(COL_FILTER_BATTERY_STATUS, 
						String.valueOf(2)));
			}

		}
		// filter_wifi
		if (getFilterWifi() != AttributeDao.FILTER_ALL) {
			if (getFilterWifi() == AttributeDao.FILTER_ON) {
				result.add(new BasicNameValuePair(COL_FILTER_WIFI, String.valueOf(1)));
			} else if (getFilterWifi() == AttributeDao.FILTER_OFF) {
				result.add(new BasicNameValuePair(COL_FILTER_WIFI, String.valueOf(0)));
			}
		}
		// filter_3g
		if (getFilter3G() != AttributeDao.FILTER_ALL) {
			if (getFilter3G() == AttributeDao.FILTER_ON) {
				result.add(new BasicNameValuePair(COL_FILTER_3G, String.valueOf(1)));
			} else if (getFilter3G() == AttributeDao.FILTER_OFF) {
				result.add(new BasicNameValuePair(COL_FILTER_3G, String.valueOf(0)));
			}
		}
		// filter_bluetooth
		if (getFilterBlueTooth() != AttributeDao.FILTER_ALL) {
			if (getFilterBlueTooth() == AttributeDao.FILTER_ON) {
				result.add(new BasicNameValuePair(COL_FILTER_BLUETOOTH, String.valueOf(1)));
			} else if (getFilterBlueTooth() == AttributeDao.FILTER_OFF) {
				result.add(new BasicNameValuePair(COL_FILTER_BLUETOOTH, String
						.valueOf(0)));
			}
		}

		// filter_gps
		if (getFilterGps() != AttributeDao.FILTER_ALL) {
			if (getFilterGps() == AttributeDao.FILTER_ON) {
				result.add(new BasicNameValuePair(COL_FILTER_GPS, String.valueOf(1)));
			} else if (getFilterGps() == AttributeDao.FILTER_OFF) {
				result.add(new BasicNameValuePair(COL_FILTER_GPS, String.valueOf(0)));
			}
		}

		return result;
	}

	/**
	 * Resets only the day filter (stored as -720), model and locale; the axis flags, the
	 * three-state filters, user ids and the preference-backed count keep their values.
	 */
	public void setDefault(Context context) {
		setDayFilter(720);
		setFilterModel("");
		setFilterLocale("");	
		
	}

	/**
	 * Builds a multi-line summary where each line is "-", a label, " : " and the current value,
	 * ended by the system line separator (the last line too). The day line shows the positive
	 * count followed by the unit string, so a stored -720 appears as 720 plus the unit.
	 */
	public String getFilterStrings(Context context) {
		return "-" + context.getString(R.string.locale_country)+ " : " + getFilterLocale() + System.getProperty("line.separator")
		+ "-" + context.getString(R.string.model) + " : " + getFilterModel() + System.getProperty("line.separator")
		+ "-" + context.getString(R.string.load_days_title) + " : " + ((getFilterDay()*(-1) + context.getString(R.string.load_days_unit)) + System.getProperty("line.separator")
		+ "-" + context.getString(R.string.status_battery)+ " : " + getBatteryStatusChart(context,getFilterBatteryStatus()) + System.getProperty("line.separator")
		+ "-" + context.getString(R.string.wifi)+ " : " + getStatusChart(context, getFilterWifi()) + System.getProperty("line.separator")
		+ "-" + context.getString(R.string.threeG)+ " : " + getStatusChart(context, getFilter3G()) + System.getProperty("line.separator")
		+ "-" + context.getString(R.string.Bluetooth)+ " : " + getStatusChart(context, getFilterBlueTooth()) + System.getProperty("line.separator")
		+ "-" + context.getString(R.string.gps)+ " : " + getStatusChart(context, getFilterGps()) + System.getProperty("line.separator"));
	}
	
	/**
	 * Maps a FILTER_STATUS_* code to its label; any other code gives an empty string.
	 */
	private String getBatteryStatusChart(Context context, int status){
		String statusChar ="";
		switch (status) {
		case FILTER_STATUS_ALL:
			statusChar = context.getString(R.string.all);
			break;
		case FILTER_STATUS_BATTERY:
			statusChar = context.getString(R.string.status_battery);
			break;
		case FILTER_STATUS_CHARGE:
			statusChar = context.getString(R.string.status_charging);
			break;

		default:
			break;
		}
		return statusChar;
	}

	/**
	 * Maps a FILTER_* code to the "all", "on" or "off" label; any other code gives an empty
	 * string.
	 */
	private String getStatusChart(Context context, int status){
		String statusChar ="";
		switch (status) {
		case FILTER_ALL:
			statusChar = context.getString(R.string.all);
			break;
		case FILTER_ON:
			statusChar = context.getString(R.string.on);
			break;
		case FILTER_OFF:
			statusChar = context.getString(R.string.off);
			break;

		default:
			break;
		}
		return statusChar;
	}

	/**
	 * A null or empty map returns at once and keeps the ids stored before. Otherwise the user id
	 * of each value is joined with ","; the keys are not used. The order follows HashMap
	 * iteration, so ids "12" and "34" may give "12,34" or "34,12", and a null id appears as the
	 * text "null".
	 */
	public void setFilterUserIds(HashMap<String, BatteryInfoDao> onlineSelectGraphUsers) {
		if (onlineSelectGraphUsers == null || onlineSelectGraphUsers.size() == 0) {
			return;
		}
		clearFilterUserIds();
		StringBuilder user_ids = new StringBuilder();
		for (Map.Entry<String, BatteryInfoDao> entry : onlineSelectGraphUsers.entrySet()) {
			String id = entry.getValue().getUserId();
			
			if (user_ids.length() > 0) {
				user_ids.append(",");
			}
			user_ids.append(id);
		}
		setFilterUserIds(user_ids.toString());
	} 

	/**
	 * An empty string makes both filter request builders leave out the user-id pair.
	 */
	public void clearFilterUserIds() {
		setFilterUserIds("");
	}

	
	/**
	 * Read from the default SharedPreferences, not from this record, so all instances share it;
	 * when nothing is stored the result is "1".
	 */
	public String getFilterCount(Context context) {
		int count = PreferenceManager.getDefaultSharedPreferences(context).getInt("filter_count", 1);
		return String.valueOf(count);
	}
	/**
	 * Parses sCount and writes it with commit, which saves before returning. If parsing fails, for
	 * example on "abc" or null, the exception is swallowed and the earlier count stays.
	 */
	public void setFilterCount(Context context, String sCount) {
		SharedPreferences mpreferences = PreferenceManager.getDefaultSharedPreferences(context);    	
    	SharedPreferences.Editor mEditor = mpreferences.edit();
    	try {
    		int nCount = Integer.valueOf(sCount);
    		mEditor.putInt("filter_count", nCount);
    		mEditor.commit();
		} catch (Exception e) {
		}

	}


}

/*
 * Holds one battery snapshot as a row of named columns kept by the Entity base class, plus plain
 * fields for user, image, count and comment data. Typed setters write through setValue, and
 * getters read back through getIntValue, getDoubleValue, getLongValue or getValue, so every column
 * value lives in the base class's column map. Display helpers turn the stored numbers into labels,
 * using Context resources for patterns and strings and default SharedPreferences for the
 * temperature unit and for which items may be shared. Two export methods walk getColumns(), skip
 * columns by name or by preference, and append createDate and user_id for sending as HTTP
 * name-value pairs.
 */
package net.calretor.share.battery.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.calretor.framework.app.data.entity.Entity;
import net.calretor.framework.app.data.entity.EntityColumn;
import net.calretor.framework.io.LogWriter;
import net.calretor.framework.util.StringUtil;
import net.calretor.share.battery.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 充電池情報を保持し表示上のデータ変換をするクラス
 */
public class BatteryInfoDao extends Entity {

    public static final String TABLE_NAME = "battery_info";

    /**
     * userId, the image paths, nickname, long-running battery, view count and comment are ordinary
     * fields; they are never passed to add or setValue here, so the column loops in the export
     * methods do not pick them up.
     */
    private String userId = "";
    private String imagePath = "";
    private String imagePathOriginal = "";
    private String imageCoverPath = "";
    private String modelNickName = "";
    private String longRunningBattery = "";
    /**
     * 閲覧数
     */
    private int viewCnt = 0;
    private String userComment = "";


    // --- 充電池情報
    public static final String COL_AUTO_NO = "auto_no";
    public static final String COL_DATE = "date";   // デフォルトでカラムに追加
    public static final String COL_USER_COMMENT = "user_comment";
    public static final String COL_MODEL = "model";
    public static final String COL_LOCALE_LANG = "locale_lang";
    public static final String COL_LOCALE_COUNTRY = "locale_country";
    public static final String COL_OS_VERSION = "os_ver";
    public static final String COL_IMEI = "imei";
    public static final String COL_SEND_NET = "send_net";
    public static final String COL_STATUS = "status";
    public static final String COL_LEVEL = "level";
    public static final String COL_HEALTH = "health";
    public static final String COL_ICON_SMALL = "icon_small";
    public static final String COL_PLUGGED = "plugged";
    public static final String COL_VOLTAGE = "voltage";
    public static final String COL_TEMPERATURE = "temperature";
    public static final String COL_STAND_APP = "stand_app";
    public static final String COL_STAND_SERVICE = "stand_service";
    public static final String COL_FREE_MEMORY = "free_memory";
    public static final String COL_USE_WIFI = "use_wifi";
    public static final String COL_USE_BLUETOOTH = "use_bluetooth";
    public static final String COL_USE_3G = "use_3g";
    public static final String COL_USE_GPS = "use_gps";
    public static final String COL_BACKLIGHT = "backlight";
    public static final String COL_SCREEN_ON = "is_screen_on";
    public static final String COL_FRONT_APP_NAME = "front_app_name";
    public static final String COL_FRONT_APP_PKG_NAME = "front_app_pkgname";
    public static final String COL_FRONT_APP_CLS_NAME = "front_app_clsname";
    public static final String COL_CPU = "cpu";
    public static final String COL_STAND_APP_NAME_LIST = "stand_app_name_list";
    public static final String COL_STAND_SERVICE_NAME_LIST = "stand_service_name_list";
    public static final String COL_MODEL_NICKNAME = "model_nickname";
    public static final String COL_LONG_RUNNING_TIME_SEC = "long_running_time_sec";

    /**
     * Joins process names inside the stand app and stand service list columns; String.split treats
     * it as a regex, and "\t" matches a literal tab.
     */
    public static final String STAND_ITEM_SPLIT = "\t"; 

    public BatteryInfoDao() {
        // Registers each stored column with a numeric code as the second argument. COL_AUTO_NO,
        // COL_SEND_NET, COL_USER_COMMENT, COL_MODEL_NICKNAME and COL_LONG_RUNNING_TIME_SEC are not
        // registered here, although getAutoNo and the export methods refer to some of them by
        // name.
        super(TABLE_NAME);

        super.add(COL_DATE, 3);
        super.add(COL_LOCALE_LANG, 0);
        super.add(COL_LOCALE_COUNTRY, 0);
        super.add(COL_OS_VERSION, 0);
        super.add(COL_IMEI, 0);
        super.add(COL_MODEL, 0);
        super.add(COL_STATUS, 1);
        super.add(COL_LEVEL, 1);
        super.add(COL_HEALTH, 1);
        super.add(COL_ICON_SMALL, 1);
        super.add(COL_PLUGGED, 1);
        super.add(COL_VOLTAGE, 1);
        super.add(COL_TEMPERATURE, 2);
        super.add(COL_STAND_APP, 1);
        super.add(COL_STAND_SERVICE, 1);
        super.add(COL_FREE_MEMORY, 1);
        super.add(COL_USE_WIFI, 1);
        super.add(COL_USE_BLUETOOTH, 1);
        super.add(COL_USE_3G, 1);
        super.add(COL_USE_GPS, 1);
        super.add(COL_BACKLIGHT, 1);

        super.add(COL_FRONT_APP_NAME, 0);
        super.add(COL_FRONT_APP_PKG_NAME, 0);
        super.add(COL_FRONT_APP_CLS_NAME, 0);
        super.add(COL_SCREEN_ON, 1);
        super.add(COL_CPU, 1);
        super.add(COL_STAND_APP_NAME_LIST, 0);
        super.add(COL_STAND_SERVICE_NAME_LIST, 0);
    }

    public String getLongRunningBattery() {
        return longRunningBattery;
    }

    public void setLongRunningBattery(String value) {
        this.longRunningBattery = value;
    }

    public int getViewCnt() {
        return viewCnt;
    }

    public void setViewCnt(int cnt) {
        this.viewCnt = cnt;
    }

    public String getModelNickName() {
        return modelNickName;
    }

    public void setModelNickName(String modelNickName) {
        this.modelNickName = modelNickName;
    }

    public String getUserComment() {
        return userComment;
    }

    public void setUserComment(String userComment) {
        this.userComment = userComment;
    }

    @Override
    public Entity getInstance() {
        // Returns a fresh, empty instance with the same registered columns, not a copy of this
        // one's values.
        return new BatteryInfoDao();
    }

    public int getStatus() {
        // Returns a BatteryManager status code; getStatusFormat compares it against those
        // constants.
        return getIntValue(BatteryInfoDao.COL_STATUS);
    }

    public void setStandApp(int count) {
        setValue(COL_STAND_APP, count);
    }

    public int getStandApp() {
        // 未設定は0になる
        return getIntValue(BatteryInfoDao.COL_STAND_APP);
    }

    public String getStandAppString() {
        // Zero, which also covers an unset count, shows as "-"; a count of 3 gives "3".
        String standAppLabel = String.valueOf(getStandApp());
        if(standAppLabel.equals("0")) {
            standAppLabel = "-";
        }
        return standAppLabel;
    }
    
    public void setFreeMemory(double f) {
        setValue(COL_FREE_MEMORY, f);
    }

    public void setFreeMemory(String f) {
        // An empty string is stored as 0.0. Any other text must parse as a double or
        // Double.valueOf throws NumberFormatException, and a null argument fails on f.equals.
        setValue(COL_FREE_MEMORY, Double.valueOf(f.equals("") ? "0" : f).doubleValue());
    }

    public double getFreeMemory() {
        return getDoubleValue(BatteryInfoDao.COL_FREE_MEMORY);
    }

    public String getFreeMemoryWithUnit() {
        double memory = getDoubleValue(BatteryInfoDao.COL_FREE_MEMORY);
        // Zero shows as "-"; otherwise the double is concatenated, so 512 becomes "512.0M".
        return memory == 0 ? "-" : memory + "M";
    }

    public void setUseWifi(int b) {
        setValue(COL_USE_WIFI, b);
    }

    public int getUseWifi() {
        return getIntValue(BatteryInfoDao.COL_USE_WIFI);
    }

    public void setUseBlueTooth(int b) {
        setValue(COL_USE_BLUETOOTH, b);
    }

    public int getUseBlueTooth() {
        return getIntValue(BatteryInfoDao.COL_USE_BLUETOOTH);
    }

    public void setUse3G(int b) {
        setValue(COL_USE_3G, b);
    }

    public int getUse3G() {
        return getIntValue(BatteryInfoDao.COL_USE_3G);
    }

    public int getUseGps() {
        return getIntValue(BatteryInfoDao.COL_USE_GPS);
    }

    public void setUseGps(int b) {
        setValue(COL_USE_GPS, b);
    }

    public void setBacklight(int b) {
        setValue(COL_BACKLIGHT, b);
    }

    public int getBacklight() {
        return getIntValue(BatteryInfoDao.COL_BACKLIGHT);
    }

    public void setScreenOn(int b) {
        setValue(COL_SCREEN_ON, b);
    }

    public int getScreenOn() {
        return getIntValue(BatteryInfoDao.COL_SCREEN_ON);
    }

    public void setFrontAppName(String s) {
        setValue(COL_FRONT_APP_NAME, s);
    }

    public String getFrontAppName() {
        return getValue(BatteryInfoDao.COL_FRONT_APP_NAME);
    }

    public void setFrontPkgName(String s) {
        setValue(COL_FRONT_APP_PKG_NAME, s);
    }

    public String getFrontPkgName() {
        return getValue(BatteryInfoDao.COL_FRONT_APP_PKG_NAME);
    }

    public void setFrontClsName(String s) {
        setValue(COL_FRONT_APP_CLS_NAME, s);
    }

    public String getFrontClsName() {
        return getValue(BatteryInfoDao.COL_FRONT_APP_CLS_NAME);
    }

    public void setStandService(int count) {
        setValue(COL_STAND_SERVICE, count);
    }

    public int getStandService() {
        // 未設定は0になる
        return getIntValue(BatteryInfoDao.COL_STAND_SERVICE);
    }

    public String getStandServiceString() {
        String standServiceLabel = String.valueOf(getStandService());
        if(standServiceLabel.equals("0")) {
            standServiceLabel = "-";
        }
        return standServiceLabel;
    }

    public void setStatus(int s) {
        setValue(COL_STATUS, s);
    }

    public void setLevel(int l) {
        setValue(COL_LEVEL, l);
    }

    public void setHealth(int h) {
        setValue(COL_HEALTH, h);
    }

    public void setIconSmall(int i) {
        setValue(COL_ICON_SMALL, i);
    }

    /**
     * 電源の接続種別
     * 
     * @param i
     */
    public void setPlugged(int i) {
        setValue(COL_PLUGGED, i);
    }

    public void setVoltage(int i) {
        setValue(COL_VOLTAGE, i);
    }

    public void setTemperature(int i) {
        // Divides by ten, matching BatteryManager's temperature reading in tenths of a degree
        // Celsius: 315 is stored as 31.5.
        double t = i / 10.0;
        setValue(COL_TEMPERATURE, t);
    }

    public void setTemperature(Double d) {
        // Stores the double with no scaling, so this overload expects whole degrees rather than
        // tenths; a null argument throws on unboxing.
        setValue(COL_TEMPERATURE, d.doubleValue());
    }

    public void setDate(Long l) {
        // Holds epoch milliseconds, which every date formatter below passes to Date.setTime
        // through getDate.
        setValue(COL_DATE, l);
    }

    public void setLocaleLang(String l) {
        setValue(COL_LOCALE_LANG, l);
    }

    public void setLocaleCountry(String l) {
        setValue(COL_LOCALE_COUNTRY, l);
    }

    public void setOS(String o) {
        setValue(COL_OS_VERSION, o);
    }

    public void setImei(String i) {
        setValue(COL_IMEI, i);
    }

    public void setModel(String m) {
        setValue(COL_MODEL, m);
    }

    public int getLevel() {
        return getIntValue(BatteryInfoDao.COL_LEVEL);
    }

    /**
     * デバイスのIMEI
     */
    public String getImei() {
        return getValue(BatteryInfoDao.COL_IMEI);
    }

    public String getModel() {
        return getValue(BatteryInfoDao.COL_MODEL);
    }

    public String getLocaleLang() {
        return getValue(BatteryInfoDao.COL_LOCALE_LANG);
    }

    public String getLocaleCountry() {
        return getValue(BatteryInfoDao.COL_LOCALE_COUNTRY);
    }

    public String getAutoNo() {
        return getValue(BatteryInfoDao.COL_AUTO_NO);
    }

    /**
     * デバイスで取得された時刻
     */
    public Long getDate() {
        return getLongValue(BatteryInfoDao.COL_DATE);
    }

    public double getTemperature(Context c) {
        // The stored Celsius value is returned unchanged unless the temperature-type preference
        // holds "1"; the default "0" keeps Celsius.
        double d = getDoubleValue(BatteryInfoDao.COL_TEMPERATURE);
        // 華氏への変換
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        if (pref.getString(c.getString(R.string.ids_temperature_type), "0").equals("1")) {
            // 設定が華氏の時は華氏に変換
            d = (1.8 * d) + 32;
            BigDecimal bd = new BigDecimal(d);
            d = bd.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        return d;
    }

    /**
     * 元の生温度
     */
    public double getTemperatureOriginal() {
        // Unlike getTemperature, ignores the unit preference and returns the stored Celsius value.
        return getDoubleValue(BatteryInfoDao.COL_TEMPERATURE);
    }

    public int getCpu() {
        return getIntValue(BatteryInfoDao.COL_CPU);
    }

    public void setCpu(int c) {
        setValue(COL_CPU, c);
    }

    /**
     * スタンドアプリのリストをタブ区切りで取得
     */
    public String getStandAppList() {
        return getValue(BatteryInfoDao.COL_STAND_APP_NAME_LIST);
    }

    /**
     * スタンドアプリのリストをタブ区切りで設定
     */
    public void setStandAppList(String list) {
        setValue(COL_STAND_APP_NAME_LIST, list);
    }

    /**
     * スタンドサービスをタブ区切りで設定
     */
    public void setStandServiceList(String list) {
        setValue(COL_STAND_SERVICE_NAME_LIST, list);
    }

    /**
     * スタンドサービスをタブ区切りで取得
     */
    public String getStandServiceList() {
        return getValue(BatteryInfoDao.COL_STAND_SERVICE_NAME_LIST);
    }

    /**
     * スタンドアプリのリストを配列で取得
     */
    public ArrayList<String> getStandAppNames() {
        ArrayList<String> strList = null;
        // Returns null when the column has no value. An empty stored string yields a one-element
        // list holding "", and split drops trailing empty items, so "a\tb\t" gives [a, b]; the
        // ArrayList wrapper makes the result modifiable.
        String strs = getValue(BatteryInfoDao.COL_STAND_APP_NAME_LIST);
        if (strs != null) {
            String[] strSplits = strs.split(STAND_ITEM_SPLIT);
            if (strSplits != null) {
                strList = new ArrayList<String>(Arrays.asList(strSplits));
            }
        }
        return strList;
    }

    /**
     * スタンドサービスのリストを配列で取得
     */
    public ArrayList<String> getStandServiceNames() {
        ArrayList<String> strList = null;
        // Same splitting and null handling as getStandAppNames, applied to the service list
        // column.
        String strs = getValue(BatteryInfoDao.COL_STAND_SERVICE_NAME_LIST);
        if (strs != null) {
            String[] strSplits = strs.split(STAND_ITEM_SPLIT);
            if (strSplits != null) {
                strList = new ArrayList<String>(Arrays.asList(strSplits));
            }
        }
        return strList;
    }

    public String getDateFormat(Context c) {
        String d = "";
        try {
            // Any exception while reading the date, loading the month-day pattern or formatting is
            // caught, logged through LogWriter, and leaves the empty string as the result.
            Date dt = new Date();
            dt.setTime(getDate());
            SimpleDateFormat sdf1 = new SimpleDateFormat(c.getString(R.string.date_format_month_day));
            d = sdf1.format(dt);
        } catch (Exception ex) {
            LogWriter.error(ex);
        }
        return d;
    }    
    
    public String getDateTimeFormat(Context c) {
        String d = "";
        try {
            Date dt = new Date();
            dt.setTime(getDate());
            // Same handling as getDateFormat, but with the row_date_format pattern resource.
            SimpleDateFormat sdf1 = new SimpleDateFormat(c.getString(R.string.row_date_format));
            d = sdf1.format(dt);
        } catch (Exception ex) {
            LogWriter.error(ex);
        }
        return d;
    }

    public String getLevelwithUnit() {
        // A level of 85 gives "85%".
        return getLevel() + "%";
    }    
    
    public List<NameValuePair> getNameValuePair(UserDao user) {

        // Each non-null column becomes one pair named after the column. Unlike
        // getNameValueMultiPair, auto_no is kept and no share preferences are consulted; only
        // send_net and imei are dropped.
        List<NameValuePair> array = new ArrayList<NameValuePair>();

        for (java.util.Map.Entry<String, EntityColumn> entry : getColumns()) {
            EntityColumn col = entry.getValue();
            if (col.getValue() != null) {
                if (col.getName().equals(BatteryInfoDao.COL_SEND_NET)) {
                    continue;
                }
                if (col.getName().equals(BatteryInfoDao.COL_IMEI)) {
                    continue;
                }
                array.add(new BasicNameValuePair(col.getName(), col.getValue()));
            }
        }

        // 拡張属性分を追加
        Date date_now = new Date();
        // createDate is the send time in epoch milliseconds, not the capture time held in
        // COL_DATE; user_id comes from the UserDao argument, so user must be non-null.
        long unit_now = date_now.getTime();
        array.add(new BasicNameValuePair("createDate", String.valueOf(unit_now)));
        array.add(new BasicNameValuePair("user_id", user.getUserId()));

        return array;
    }    
    
    public BasicNameValuePair getNameValueMultiPair(Context c, BatteryInfoDao sendDatas, UserDao user, int index) {

        // cols and values grow in step, because each item is appended to both in the same branch,
        // so the nth name always lines up with the nth value once both strings are split on the
        // separator.
        StringBuilder cols = new StringBuilder();
        StringBuilder values = new StringBuilder();
        String workspeater = "092opirwel303987";// レコードを区切る記号はなるべくレコード内に出てこない文字にする。

        for (java.util.Map.Entry<String, EntityColumn> entry : getColumns()) {
            EntityColumn col = entry.getValue();
            if (col.getValue() != null) {
                if (col.getName().equals(BatteryInfoDao.COL_SEND_NET)) {
                    continue;
                }
                if (col.getName().equals(BatteryInfoDao.COL_IMEI)) {
                    continue;
                }
                if (col.getName().equals(BatteryInfoDao.COL_AUTO_NO)) {
                    continue;
                }
                // Each optional item defaults to false, so backlight, the radio flags, free
                // memory, the foreground app name and the stand counts and lists are left out
                // unless sharing is enabled for each one. The app and service counts share a
                // switch with their name lists.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
                if(col.getName().equals(BatteryInfoDao.COL_BACKLIGHT) && !pref.getBoolean(c.getString(R.string.ids_share_log_item_backlight), false)) {
                    continue;
                }
                if(col.getName().equals(BatteryInfoDao.COL_USE_WIFI) && !pref.getBoolean(c.getString(R.string.ids_share_log_item_wifi), false)) {
                    continue;
                }
                if(col.getName().equals(BatteryInfoDao.COL_USE_3G) && !pref.getBoolean(c.getString(R.string.ids_share_log_item_3g), false)) {
                    continue;
                }
                if(col.getName().equals(BatteryInfoDao.COL_USE_BLUETOOTH) && !pref.getBoolean(c.getString(R.string.ids_share_log_item_bt), false)) {
                    continue;
                }
                if(col.getName().equals(BatteryInfoDao.COL_USE_GPS) && !pref.getBoolean(c.getString(R.string.ids_share_log_item_gps), false)) {
                    continue;
                }
                if(col.getName().equals(BatteryInfoDao.COL_FREE_MEMORY) && !pref.getBoolean(c.getString(R.string.ids_share_log_item_free_memory), false)) {
                    continue;
                }
                if(col.getName().equals(BatteryInfoDao.COL_FRONT_APP_NAME) && !pref.getBoolean(c.getString(R.string.ids_share_log_item_use_app), false)) {
                    continue;
                }
                if((col.getName().equals(BatteryInfoDao.COL_STAND_APP)||col.getName().equals(BatteryInfoDao.COL_STAND_APP_NAME_LIST)) && !pref.getBoolean(c.getString(R.string.ids_share_log_item_stand_app_num), false)) {
                    continue;
                }
                if((col.getName().equals(BatteryInfoDao.COL_STAND_SERVICE)||col.getName().equals(BatteryInfoDao.COL_STAND_SERVICE_NAME_LIST)) && !pref.getBoolean(c.getString(R.string.ids_share_log_item_stand_service_num), false)) {
                    continue;
                }
                String str = col.getValue();
                // The separator goes before every item except the first, so the columns date and
                // level give "date<sep>level" in cols and the matching values in the same
                // positions.
                if (cols.length() > 0) {
                    cols.append(workspeater);
                    values.append(workspeater);
                }
                cols.append(col.getName());
                values.append(str);
            }
        }

        // 拡張属性分を追加
        Date date_now = new Date();
        long unit_now = date_now.getTime();
        // createDate and user_id are always appended, each preceded by the separator.
        cols.append(workspeater).append("createDate");
        values.append(workspeater).append(String.valueOf(unit_now));
        cols.append(workspeater).append("user_id");
        values.append(workspeater).append(user.getUserId());

        // The pair's name is the index, a colon and the joined column names, for example
        // "2:date<sep>level<sep>createDate<sep>user_id", so records built with different indexes
        // get distinct names; the value is the joined values.
        return new BasicNameValuePair(new StringBuilder(String.valueOf(index)).append(":").append(cols.toString()).toString(),
                values.toString());
    }

    /**
     * 状態の表示形式
     * @param c
     * @return
     */
    public String getStatusFormat(Context c) {
        String sta;
        // Discharging and not-charging both map to the same status_battery label. Unknown and any
        // other code, including an unset 0, show "-".
        if (getStatus() == BatteryManager.BATTERY_STATUS_CHARGING) {
            sta = c.getString(R.string.status_charging);
        } else if (getStatus() == BatteryManager.BATTERY_STATUS_DISCHARGING) {
            sta = c.getString(R.string.status_battery);
        } else if (getStatus() == BatteryManager.BATTERY_STATUS_FULL) {
            sta = c.getString(R.string.status_chargfull);
        } else if (getStatus() == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            sta = c.getString(R.string.status_battery);
        } else if (getStatus() == BatteryManager.BATTERY_STATUS_UNKNOWN) {
            sta = "-";
        } else {
            sta = "-";
        }
        return sta;
    }

    /**
     * 温度の表示形式
     * @param c
     * @return
     */
    public String getTempFormat(Context c) {
        // Picks the unit with the same preference key and default as getTemperature, so the suffix
        // matches the converted value, e.g. 88.7 followed by the Fahrenheit unit string.
        String tempUnit = c.getString(R.string.temp_celsius_unit);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        if (pref.getString(c.getString(R.string.ids_temperature_type), "0").equals("1")) {
            tempUnit = c.getString(R.string.temp_fahren_unit);
        }
        double temp = getTemperature(c);
        return String.valueOf(temp) + tempUnit;
    }

    public String getScreenOnFormat() {
        // Only a stored 1 shows "ON"; 0 or any other value shows "-".
        String screenOnStr = "-";
        if(getScreenOn() == 1) {
            screenOnStr = "ON";
        }
        return screenOnStr;
    }

    public String getSleepFormat() {
        // Inverse of getScreenOnFormat: "ON" unless the screen flag is 1.
        String sleepStr = "ON";
        if(getScreenOn() == 1) {
            sleepStr = "-";
        }
        return sleepStr;
    }

    public String getUseWifiFormat() {
        // As with the other radio flags, only 1 counts as on.
        String wifiStr = "-";
        if(getUseWifi() == 1) {
            wifiStr = "ON";
        }
        return wifiStr;
    }

    public String getUse3GFormat() {
        String g3Str = "-";
        if(getUse3G() == 1) {
            g3Str = "ON";
        }
        return g3Str;
    }

    public String getUseGpsFormat() {
        String gpsStr = "-";
        if(getUseGps() == 1) {
            gpsStr = "ON";
        }
        return gpsStr;
    }

    public String getUseBlueToothFormat() {
        String btStr = "-";
        if(getUseBlueTooth() == 1) {
            btStr = "ON";
        }
        return btStr;
    }

    public String getBacklightFormat() {
        String backlightStr = "-";
        // Zero shows "-", so 0% and an unset value look the same; 80 gives "80%". The initial "-"
        // is always overwritten.
        backlightStr = getBacklight() == 0 ? "-" : getBacklight() + "%";
        return backlightStr;
    }

    public String getDateLongFormat(Context applicationContext) {
        // Unlike getDateFormat, exceptions here are not caught and reach the caller;
        // getDateMiddelFormat below works the same way with the middle-format pattern.
        SimpleDateFormat sd = new SimpleDateFormat(applicationContext.getString(R.string.date_long_format));
        Date currentDt = new Date();
        currentDt.setTime(getDate());
        return sd.format(currentDt);
    }

    public String getDateMiddelFormat(Context applicationContext) {
        SimpleDateFormat sd = new SimpleDateFormat(applicationContext.getString(R.string.date_middle_format));
        Date currentDt = new Date();
        currentDt.setTime(getDate());
        return sd.format(currentDt);
    }

    /**
     * 地域の表示名
     * @return
     */
    public String getLocaleDisplay() {
        // Needs both language and country to be non-empty. The result is the country name in the
        // device's default locale, e.g. "ja" and "JP" give "Japan" on an English device, and any
        // exception leaves the empty string.
        String lc_lang = getLocaleLang();
        String display = "";
        if (lc_lang != null && !lc_lang.equals("")) {
            String lc_country = getLocaleCountry();
            if (lc_country != null && !lc_country.equals("")) {
                try {
                    Locale loc = new Locale(lc_lang, lc_country);
                    display = loc.getDisplayCountry();
                } catch (Exception ex) {
                }
            }
        }
        return display;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setImagePath(String userId, String filePath) {
        // An empty user id or file name falls back to a default thumbnail path and leaves
        // imagePathOriginal unchanged. Otherwise "u1" and "a.png" give
        // "/attach/user/u1/attach_user_icon_thumnail/a.png".
        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(filePath)) {
            imagePath = "/img/default-user-icon-thumnail.png";
        } else {
            imagePath = "/attach/user/" + userId + "/attach_user_icon_thumnail/" + filePath;
            // The original-size path is derived from the thumbnail path each time one is built.
            setImagePathOriginal(imagePath);
        }
    }

    public void setImagePathOriginal(String filePath) {
        String targetPath = filePath;
        // Replaces every occurrence of the thumbnail folder name, so the example above becomes
        // "/attach/user/u1/attach_user_icon/a.png"; a null path throws here.
        targetPath = targetPath.replace("attach_user_icon_thumnail", "attach_user_icon");
        imagePathOriginal = targetPath;
    }
    
    public String getImageOriginalPath() {
        String url = imagePathOriginal;
        // An empty original path is returned as is, without the server prefix.
        if (StringUtil.isEmpty(url)) {
            return url;
        }
        url = "http://app.example" + url;
        return url;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        String url = imagePath;
        // Adds the fixed server origin in front of the path unconditionally, so an empty path
        // yields just the origin.
        url = "http://app.example" + url;
        return url;
    }

    public void setImageCoverPath(String userId, String filePath) {
        // Uses the same thumbnail folder and default path as setImagePath, but derives no
        // original-size path.
        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(filePath)) {
            imageCoverPath = "/img/default-user-icon-thumnail.png";
        } else {
            imageCoverPath = "/attach/user/" + userId + "/attach_user_icon_thumnail/" + filePath;
        }
    }

    public void setImageCoverPath(String imageCoverPath) {
        this.imageCoverPath = imageCoverPath;
    }

    public String getImageCoverPath() {
        String url = imageCoverPath;
        url = "http://app.example" + url;
        return url;
    }

    /** ユーザ名 */
    private String userName = "";

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDateDeviceFormat(Context context) {
        Date dt = new Date();
        // Formats with the date and time styles from the device's user settings via
        // android.text.format.DateFormat and joins the two with a space.
        dt.setTime(this.getDate());

        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        String dateStr = dateFormat.format(dt);

        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        String timeStr = timeFormat.format(dt);
        return dateStr + " " + timeStr;
    }

    /**ユーザの有効記録数*/
    int _dataCount = 0;
    public String getDataCount() {
        // Returns the count as a decimal string; _dataCount is package-private and starts at 0.
        return String.valueOf(_dataCount);
    }
    
    public void setDataCount(int count) {        
        _dataCount = count;
    }

}

/*
 * Static helpers that format the current time or a given date as strings and parse strings back
 * into Dates. The locale-aware variants take a Context and use the device's date format. The rest
 * use fixed SimpleDateFormat patterns in the default locale and time zone, and their parse
 * failures are logged and yield null.
 */
package net.calretor.framework.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.calretor.framework.io.LogWriter;

public class DateUtil {
	public static final String SHORT_PATTERN_FORMAT = "yyyy-MM-dd";
	
	/**
	 * 
	 * @param context
	 * @param stringDate
	 * @return
	 */
	public static Date ConvertToDate(Context context,String stringDate){
		Date result = null;
		// An empty string returns null without parsing; a null one throws NullPointerException
		// here.
		if(stringDate.length() > 0)
		{
			try {
				java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
				result = dateFormat.parse(stringDate);
			} catch (ParseException e) {
				LogWriter.error(e);
			}
		}
		return result;
	}
	
	public static String ConvertLongToDateString(long dateLong){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateLong);
		return cal.getTime().toLocaleString();
	}

	public static Date ConvertLongToDate(long dateLong){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateLong);
		return cal.getTime();
	}

	public static String ToDateShorFormat(){
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd");
        return ft.format(cal.getTime());
	}

	public static String ToDateShorFormat(Date time){
		SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd");
        return ft.format(time.getTime());
	}
	public static String ToDateTimeShorFormat(){
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        return ft.format(cal.getTime());
	}
	/**
	 * 
	 * @return e.g. 2012-10-01[Mon]
	 */
	public static String ToDateLongFormat() {
		Calendar cal = Calendar.getInstance();

		// %1$ta appends the abbreviated weekday name of cal, in the default locale, to the date
		// from ToDateShorFormat.
		return String.format(
				ToDateShorFormat() + "[%1$ta]",  // パターン
				cal);
	}
	/**
	 * 
	 * @return e.g. 2012-10-01[Monday]
	 */
	public static String ToDateLongFormatFullWeek() {
		Calendar cal = Calendar.getInstance();

		return String.format(
				ToDateShorFormat() + "[%1$tA]",  // パターン
				cal);
	}
	public static String ToDateTimeVeryShorFormat()
	{
		Date date = new Date();
		java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM);
		return df.format(date);
	}
	
	@SuppressWarnings("deprecation")
	public static String ConvertToString(Context con,int year,int monthOfYear,int dayOfMonth)
	{
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(con);
		dateFormat.setTimeZone(TimeZone.getDefault());
		
		// The deprecated Date constructor counts years from 1900 and months from zero, so 2012
		// becomes 112 and a monthOfYear of 0 is January; years of 1900 or less are passed through
		// unchanged as offsets.
		if(year > 1900)
			year = year - 1900;
		
		Date dt = new Date(year,monthOfYear,dayOfMonth);
		return dateFormat.format(dt);
	}
	
	public static Date ConvertToDate(String value,String dtFormat)
	{
		Date date = null;
		try {
			// Parsing is lenient by default; any ParseException is logged and null is returned.
			SimpleDateFormat format = new SimpleDateFormat ( dtFormat );
			date = format.parse(value);
		} catch (ParseException e) {
			LogWriter.error(e);
		}
		return date;
	}
	
	/**
	 * Current time shifted by the given hours, with minutes and seconds set to zero.
	 * @param hour
	 * @return
	 */
	public static long getDayFirstSec(int hour)
	{
		Calendar cal = Calendar.getInstance();
		// Adding to HOUR_OF_DAY rolls into the next or previous day, and milliseconds are not
		// cleared. At 10:25:40.123 with hour 2, the result is 12:00:00.123 today.
		cal.add(Calendar.HOUR_OF_DAY,hour);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		return cal.getTime().getTime();
	}
	
	/**
	 * Current time one hour ahead, with minutes and seconds set to zero.
	 * @param hour
	 * @return
	 */
	public static long getDayLastSec(int hour)
	{
		Calendar cal = Calendar.getInstance();
		// Milliseconds are kept here too, so 10:25:40.123 gives 11:00:00.123.
		cal.add(Calendar.HOUR,1);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		return cal.getTime().getTime();
	}

	public static String getDefaultDatePtn(Context context)
	{
		// ロケールを取得
		Locale loc = context.getResources().getConfiguration().locale;
		// 日付フォーマットを取得
		java.text.DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG,loc);
		// 書式パターンを取得
		return ((SimpleDateFormat)dateFormat).toPattern();
	}
	public static String getDefaultTimePtn(Context context)
	{
		// A fixed 24-hour pattern; the context does not affect it.
		return "HH:mm:ss";
	}
	/**
	 * カレンダーからのdateをパターン指定で取得する
	 * @param ptn
	 * @return
	 */
	public static String getDateFromPtn(String ptn) {
		// s starts as the pattern, so an invalid pattern makes the method return the pattern text
		// itself after printing the stack trace.
		String s = ptn;
        try {
                Date dt = new Date();
                SimpleDateFormat format = new SimpleDateFormat(ptn);
                s = format.format(dt);
        }
        catch (Exception ex) {
                ex.printStackTrace();
        }
        return s;
}
}

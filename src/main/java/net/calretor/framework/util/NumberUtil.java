/*
 * Converts byte counts to megabyte values or to short size strings with a unit letter.
 */
package net.calretor.framework.util;

import java.math.BigDecimal;

public class NumberUtil {
	private static String[] units = new String[]{"B","K","M","G"," T"};
	
	public static double ConvertToMegaByte(long byteValue)
	{
		final BigDecimal result = new BigDecimal(byteValue / 1024.0 / 1024).setScale(3, BigDecimal.ROUND_CEILING);
		return result.doubleValue();
	}
	
	/**
	 * Each pass divides by 1024 and keeps the remainder for one decimal: 1536 gives 1.5K, while
	 * exactly 1024 stays 1024.0B because the loop needs more than 1024.
	 */
	public static String convertToFileSize(long size){
		int unit_count = 0;
		long sub = 0;
		for(int i = 0;size > 1024;i++){
			sub = size % 1024;
			size /= 1024;
			unit_count++;
		}
		int convertedSize = Math.round(size * 100)/100;
		return Integer.toString(convertedSize)+"."+(sub * 10 / 1024)+units[unit_count];
	}
}

/*
 * Formats epoch milliseconds with the given SimpleDateFormat pattern, Chinese locale names and the
 * default time zone.
 */
package com.selravia.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyDateUtils {
	public static String dateToString(String pattern,long dateTime) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINESE);
		
		Date date =new Date(dateTime);		
		String format = sdf.format(date);
		return format;
	}
}

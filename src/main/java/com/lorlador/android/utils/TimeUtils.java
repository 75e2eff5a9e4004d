/*
 * Formats epoch milliseconds as a date with a 12-hour clock, using the default locale and time
 * zone, and converts seconds to whole days.
 */
package com.lorlador.android.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
	//November 07, 2013 06:59 PM
	public static String toString(long milliSecTime) {
		Date date = new Date(milliSecTime);
		DateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy hh:mm a");
		String dateFormatted = formatter.format(date);
		return dateFormatted;
	}
	
	public static long convertSecToDays(long seconds) {
		// Rounds to the nearest day: 129,600 s is 1.5 days and gives 2, while 43,199 s gives 0.
		double re = (double) seconds / (24 * 3600);
        long days = Math.round(re);
        return days;
	}

}

/*
 * Formats durations as minutes with zero-padded seconds, and timestamps as default-locale
 * date-time text.
 */
package com.fenvitra.tipsupport.common;

import java.sql.Date;
import java.text.DateFormat;

public class TimeUtils {
	public static String formatIntTime(int totalSeconds) {		
		StringBuffer buf = new StringBuffer(6);
		
		int seconds = totalSeconds % 60;
		// Whole hours are dropped: 3725 seconds leaves 125 seconds into the hour and prints 2:05.
		int timeInSec = totalSeconds % 3600;
		int minutes = timeInSec / 60;
		buf.append(minutes).append(':');
		
		if (seconds < 10) {
			buf.append('0');
		}
		buf.append(seconds);
		
		return buf.toString();
	}

	public static String formatTime(long miliSeconds) {		
		StringBuffer buf = new StringBuffer(6);
		
		// Integer division truncates, so 65999 ms prints 1:05; hours are dropped as in
		// formatIntTime.
		long timeInSec = miliSeconds / 1000;		
		long seconds = timeInSec % 60;
		long minutes = (timeInSec % 3600) / 60;
		buf.append(minutes).append(':');
		
		if (seconds < 10) {
			buf.append('0');
		}
		buf.append(seconds);
		
		return buf.toString();
	}	
	
	public static String GetDateString() {
		return DateFormat.getDateTimeInstance().format(
				new Date(System.currentTimeMillis()));
	}
	
	public static String GetDateString(Date time) {
		return (time == null) ? "null" : DateFormat.getDateTimeInstance()
				.format(time);
	}

	/**
	 * A zero time prints "0" rather than the epoch date.
	 */
	public static String GetDateString(long timeInMillis) {
		return timeInMillis == 0 ? "0" : DateFormat.getDateTimeInstance()
				.format(new Date(timeInMillis));
	}
}

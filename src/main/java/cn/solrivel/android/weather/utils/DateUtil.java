package cn.solrivel.android.weather.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

	/**
	 * Parses str with pattern in the default time zone; null when it does not parse.
	 */
	public static Date string2Date(String str, String pattern) {
		return string2DateByTimeZone(str, pattern, TimeZone.getDefault());
	}

	public static String date2String(Date date, String pattern) {
		return date2StringByTimeZone(date, pattern, TimeZone.getDefault());
	}

	/**
	 * Cuts a date text down to pattern, e.g. "2011-05-03 08:00:00" with "yyyy-MM-dd" gives
	 * "2011-05-03"; null when it does not parse.
	 */
	public static String string2string(String str, String pattern) {
		Date date = string2Date(str, pattern);
		return date == null ? null : date2String(date, pattern);
	}

	public static Date string2DateByTimeZone(String str, String pattern, TimeZone timeZone) {
		// A new SimpleDateFormat on each call, because one instance isn't safe to share between
		// threads.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setTimeZone(timeZone);
		try {
			// parse(String) stops where the pattern ends, so trailing text such as a time is
			// ignored.
			return sdf.parse(str);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String date2StringByTimeZone(Date date, String pattern, TimeZone timeZone) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setTimeZone(timeZone);
		return sdf.format(date);
	}

	/**
	 * Calendar days from today to date: 0 today, 1 tomorrow, -1 yesterday.
	 */
	public static int diffDaysByToDay(Date date) {
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		Calendar today = Calendar.getInstance();
		// Both are cut to midnight in the default zone, so only the dates count: 23:59 today and
		// 00:01 tomorrow differ by 1.
		for (Calendar c : new Calendar[] { day, today }) {
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
		}
		// Rounded, so a day of 23 or 25 hours at a daylight-saving change still counts as one.
		return (int) Math.round((day.getTimeInMillis() - today.getTimeInMillis()) / (1000.0 * 60 * 60 * 24));
	}
}

/*
 * Starts and cancels a repeating broadcast alarm for the widget's update. Both methods build the
 * same PendingIntent, so cancel matches the alarm that start registered.
 */
package cn.solrivel.android.weather.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.solrivel.android.weather.app.R;

/**
 * The repeating alarm that makes the widget update itself every update_hours hours.
 */
public class WeatherAlarmUtils {
	private static final String WEATHER_ALARM_ACTION = "cn.solrivel.android.weather.appwidget.WEATHER";

	public static void startAlarmTimer(Context context) {
		// update_hours must hold a whole number, or Integer.valueOf throws; "3" gives a three-hour
		// interval. The first firing comes one full interval from now, not immediately.
		long interval = AlarmManager.INTERVAL_HOUR
				* Integer.valueOf(context.getString(R.string.update_hours));
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval,
				getAlarmIntent(context));
	}

	public static void stopAlarmTimer(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getAlarmIntent(context));
	}

	private static PendingIntent getAlarmIntent(Context context) {
		return PendingIntent.getBroadcast(context, 0, new Intent(WEATHER_ALARM_ACTION), 0);
	}
}

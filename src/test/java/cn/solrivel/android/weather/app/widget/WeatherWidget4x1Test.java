package cn.solrivel.android.weather.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.solrivel.android.weather.app.AppDriver;
import cn.solrivel.android.weather.app.Main;
import cn.solrivel.android.weather.app.R;
import cn.solrivel.android.weather.app.Setting;
import cn.solrivel.android.weather.utils.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 10: the 4x1 widget, its update service and the screen-on service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherWidget4x1Test.WidgetHost.class)
public class WeatherWidget4x1Test {

	/** The widget host: Robolectric's lacks the update by provider that the widget uses. */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private Application app;
	private AlarmManager alarms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = app.getSystemService(AlarmManager.class);
		// A new process: no alarm started yet.
		WeatherWidget4x1.mIsAlarmServiceStarted = false;
	}

	/** Starts the service of that class that the app asked for, as Android would. */
	private void runNextService(Class<? extends android.app.Service> expected) {
		AppDriver.settle();
		Intent intent;
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (!expected.getName().equals(intent.getComponent().getClassName()));
		Robolectric.buildService(expected, intent).create().startCommand(0, 1);
		AppDriver.settle();
	}

	/** Places a widget, asks for its update and returns it as drawn once the service has run. */
	private View updatedWidget() {
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WeatherWidget4x1.class, R.layout.widget_4x1);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		runNextService(WeatherUpdateService.class);
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
	}

	private String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void anUpdateShowsTodaysWeatherAndATapOpensMain() {
		Tools.saveServerAddress2Project(app);
		app.getSharedPreferences("cn.solrivel.mmWeather", 0).edit().putString("MM_WEATHER_LOCATION_PLACE", "Beijing")
				.putFloat("PLACE_LATITUDE", 39.9075f).putFloat("PLACE_LONGITUDE", 116.39723f).commit();
		View widget = updatedWidget();
		assertEquals("Beijing", text(widget, R.id.tv_place));
		assertEquals("3.0℃", text(widget, R.id.tv_temperature));
		assertEquals("6.0℃", text(widget, R.id.tv_hi));
		assertEquals("-5.0℃", text(widget, R.id.tv_low));
		widget.findViewById(R.id.r_layout).performClick();
		assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cachedWeatherWithoutHighAndLowShowsTheTemperatureForBoth() {
		app.getSharedPreferences("cn.solrivel.mmWeather", 0).edit().putString("MM_WEATHER_LOCATION_PLACE", "Beijing")
				.putString("TOADY_WEATHER_INFO", "{\"temperature\":\"3\",\"temperatureUnit\":\"celsius\"}").commit();
		View widget = updatedWidget();
		assertEquals("3.0℃", text(widget, R.id.tv_temperature));
		assertEquals("3.0℃", text(widget, R.id.tv_hi));
		assertEquals("3.0℃", text(widget, R.id.tv_low));
	}

	@Test
	public void withNoDataItSaysSoAndATapOpensSetting() {
		View widget = updatedWidget();
		assertEquals(app.getString(R.string.str_data_no), text(widget, R.id.tv_temperature));
		widget.findViewById(R.id.r_layout).performClick();
		assertEquals(Setting.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void enabledStartsTheScreenOnServiceAndTheAlarmThatUpdatesDisabledStopsIt() {
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		runNextService(ScreenOnService.class);
		assertTrue(app.getSharedPreferences("widget_info", 0).getBoolean("create_widget", false));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(2 * AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());

		shadowOf(alarms).fireAlarm(alarm);
		runNextService(WeatherUpdateService.class);

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		runNextService(WeatherUpdateService.class);

		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		AppDriver.settle();
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertTrue(!app.getSharedPreferences("widget_info", 0).getBoolean("create_widget", true));
	}
}

/*
 * Robolectric tests for Main, the weather screen. setUp writes the server list with
 * Tools.saveServerAddress2Project and saves Beijing as the place. open builds Main and settles its
 * background loading. Each test then reads the views, the next started activity or the
 * preferences. The expected readings (3.0℃, Sun, 12km/h and so on) come from the weather loaded
 * for the saved coordinates, except where serverGone or AppDriver.offline cut the loading off.
 */
package cn.solrivel.android.weather.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.solrivel.android.weather.utils.Tools;

import com.google.ads.AdView;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 5, 6, 7 and 12: the weather screen, its menu, its big picture and its ad banner. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Menu.FIRST is 1, so settings is 2, refresh 3 and about 4. These must match the ids Main
	 * gives its options items.
	 */
	private static final int REFRESH = Menu.FIRST + 2;
	private static final int SETTINGS = Menu.FIRST + 1;
	private static final int ABOUT = Menu.FIRST + 3;

	private Application app;
	private SharedPreferences weather;
	private SharedPreferences server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Writes the server-address list file that Main reads before loading; serverGone later
		// overwrites it.
		Tools.saveServerAddress2Project(app);
		weather = app.getSharedPreferences("cn.solrivel.mmWeather", 0);
		server = app.getSharedPreferences("dl_server_ad_con", 0);
		// Every test starts with Beijing saved, so Main has a place and coordinates to load.
		savePlace("Beijing", "{\"lat\":\"39.9075\",\"lng\":\"116.39723\"}");
	}

	private void savePlace(String place, String data) {
		weather.edit().putString("MM_WEATHER_LOCATION_PLACE", place).putString("MM_WEATHER_LOCATION_DATA", data).commit();
	}

	private ActivityController<Main> open() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		AppDriver.settle();
		return controller;
	}

	/** Points the server list at a port where nothing answers. */
	private void serverGone() throws Exception {
		// Mode 0 is MODE_PRIVATE, which replaces the file's contents.
		FileOutputStream out = app.openFileOutput("server_address_list.txt", 0);
		// The list is JSON mapping a server key to a Base64 address, the form that Base64.decode
		// reads back. Nothing listens on port 1 of localhost, so every load from it fails.
		out.write(("{\"srv1\":\"" + new String(android.util.Base64.encode("localhost:1".getBytes(), android.util.Base64.NO_WRAP)) + "\"}").getBytes());
		out.close();
	}

	@Test
	public void showsTheCurrentWeatherTheForecastAndThePicture() {
		Main main = open().get();
		assertEquals("Beijing", AppDriver.text(main, R.id.tvPlace));
		assertEquals("3.0℃", AppDriver.text(main, R.id.tvTemperature));
		assertEquals("Sun", AppDriver.text(main, R.id.tvWeather));
		assertEquals("Northwest", AppDriver.text(main, R.id.tvWindDirectionCode));
		assertEquals("12km/h", AppDriver.text(main, R.id.tvWindSpeed));
		assertEquals("0mm", AppDriver.text(main, R.id.tvPrecipitation));
		assertEquals("28％", AppDriver.text(main, R.id.tvHumidity));
		assertEquals("1026hPa", AppDriver.text(main, R.id.tvPressure));
		assertEquals("10km", AppDriver.text(main, R.id.tvVisibility));
		// The observation time is expected at the start of the current hour, e.g. 14:00 when the
		// test runs at 14:37.
		assertEquals(new SimpleDateFormat("HH", Locale.US).format(new Date()) + ":00", AppDriver.text(main, R.id.tvObserved));
		assertEquals("6.0", AppDriver.text(main, R.id.tvHigh));
		assertEquals("-5.0", AppDriver.text(main, R.id.tvLow));

		Gallery gallery = (Gallery) main.findViewById(R.id.gallery);
		// The gallery holds seven days. The first two read Today and Tomorrow, and the third, two
		// days ahead, shows its short weekday name in US format, e.g. Fri.
		assertEquals(7, gallery.getAdapter().getCount());
		String[] days = { "Today", "Tomorrow", new SimpleDateFormat("EEE", Locale.US).format(new Date(System.currentTimeMillis() + 2 * 86400000L)) };
		for (int i = 0; i < days.length; i++) {
			View row = gallery.getAdapter().getView(i, null, gallery);
			assertEquals(days[i], ((TextView) row.findViewById(R.id.tvDate)).getText().toString());
		}
		// The loaded picture is left on the application object; a width of 640 shows the 640x960
		// size was fetched.
		assertEquals(640, ((PublicData) main.getApplication()).getBitmap().getWidth());
		// A successful load starts no other activity, so Error did not open.
		assertNull(AppDriver.nextActivity());
	}

	@Test
	public void todaysSavedHighAndLowWidenTheForecastAndAreSavedForTheDay() throws Exception {
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		// A saved record for today with a wider range (9.0 and -7.0, against the loaded 6.0 and
		// -5.0) replaces the loaded high and low, and the record keeps today's date.
		weather.edit().putString("MM_WEATHER_LOCATION_TODAY_FORECAST", "{\"hi\":\"9.0\",\"low\":\"-7.0\",\"date\":\"" + today + "\"}").commit();
		Main main = open().get();
		assertEquals("9.0", AppDriver.text(main, R.id.tvHigh));
		assertEquals("-7.0", AppDriver.text(main, R.id.tvLow));
		assertEquals(today, new JSONObject(weather.getString("MM_WEATHER_LOCATION_TODAY_FORECAST", "")).getString("date"));
	}

	@Test
	public void tappingThePictureShowsItScaledToTheScreen() {
		Main main = open().get();
		main.findViewById(R.id.ivBig).performClick();
		Intent big = AppDriver.nextActivity();
		ShowBigImage screen = Robolectric.buildActivity(ShowBigImage.class, big).setup().get();
		// ShowBigImage shows the picture held in PublicData, scaled into its image view.
		Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imageswitcher)).getDrawable()).getBitmap();
		int width = app.getResources().getDisplayMetrics().widthPixels;
		int height = app.getResources().getDisplayMetrics().heightPixels;
		// The 640x960 picture keeps its shape and fills the screen's width or height.
		assertTrue(shown.getWidth() == width || shown.getHeight() == height);
		assertTrue(shown.getWidth() <= width && shown.getHeight() <= height);
		// Height over width stays 960 / 640 = 1.5, within 0.01 to allow for rounding of the scaled
		// sizes.
		assertEquals(1.5, shown.getHeight() / (double) shown.getWidth(), 0.01);
	}

	@Test
	public void showsTheTemperatureInTheChosenUnit() {
		// Symbol index 1 selects Fahrenheit: 3.0℃ × 9/5 + 32 = 37.4℉.
		weather.edit().putInt("MM_WEATHER_LOCATION_TMEP_SYMBOL", 1).commit();
		Main main = open().get();
		assertEquals("37.4℉", AppDriver.text(main, R.id.tvTemperature));
	}

	@Test
	public void showsCachedDataWhenThePlaceIsUnchanged() throws Exception {
		// The first open loads and caches Beijing's weather. With the server then unreachable, the
		// second open still shows the cached 3.0℃ and opens no Error, because the place is
		// unchanged.
		open();
		serverGone();
		Main again = open().get();
		assertEquals("3.0℃", AppDriver.text(again, R.id.tvTemperature));
		assertNull(AppDriver.nextActivity());
	}

	@Test
	public void showsCachedDataWhenOffline() {
		open();
		// The saved place changes to Tokyo, but offline Main shows the new name with the cached
		// Beijing temperature.
		savePlace("Tokyo", "{\"lat\":\"35.6895\",\"lng\":\"139.69171\"}");
		AppDriver.offline();
		Main again = open().get();
		assertEquals("Tokyo", AppDriver.text(again, R.id.tvPlace));
		assertEquals("3.0℃", AppDriver.text(again, R.id.tvTemperature));
		assertNull(AppDriver.nextActivity());
	}

	@Test
	public void aLoadFailureOpensError() throws Exception {
		// With nothing cached, the unreachable server makes Main open Error, passing
		// alert_load_error in the text extra.
		serverGone();
		open();
		Intent error = AppDriver.nextActivity();
		assertEquals(Error.class.getName(), error.getComponent().getClassName());
		assertEquals(app.getString(R.string.alert_load_error), error.getStringExtra("text"));
	}

	@Test
	public void refreshIsAllowedOnceIn30Minutes() {
		Main main = open().get();
		RoboMenu menu = new RoboMenu(main);
		// RoboMenu lets the test build and prepare the options menu directly; onPrepareOptionsMenu
		// decides whether refresh is enabled.
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(REFRESH).isEnabled());

		shadowOf(main).clickMenuItem(REFRESH);
		AppDriver.settle();
		// A refresh records its time in refresh_interval, and for 30 minutes after that the item
		// is disabled. The refresh also shows the alert_update_menu toast and clears toast_update.
		assertTrue(System.currentTimeMillis() - server.getLong("refresh_interval", 0) < 60000L);
		main.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(REFRESH).isEnabled());
		assertEquals(app.getString(R.string.alert_update_menu), AppDriver.lastToast());
		assertFalse(server.getBoolean("toast_update", true));
	}

	@Test
	public void settingsReturnAChangedPlaceAndMainReloads() {
		ActivityController<Main> controller = open();
		Main main = controller.get();
		shadowOf(main).clickMenuItem(SETTINGS);
		Intent toSetting = AppDriver.nextActivity();
		assertEquals(Setting.class.getName(), toSetting.getComponent().getClassName());

		Setting setting = Robolectric.buildActivity(Setting.class, toSetting).setup().get();
		// Main is paused and stopped, as it would be while Setting is in front.
		controller.pause().stop();
		// Setting's receiver takes the chosen place as JSON in the click extra. The timezone field
		// is itself a JSON string, hence the double escaping.
		app.sendBroadcast(new Intent("MMWeather_set_place").putExtra("click",
				"{\"name\":\"Tokyo\",\"lat\":\"35.6895\",\"lng\":\"139.69171\",\"timezone\":\"{\\\"timeZoneId\\\":\\\"Asia/Tokyo\\\"}\"}"));
		AppDriver.settle();
		setting.findViewById(R.id.btn_confirm).performClick();
		// Result code 1 tells Main the place changed. receiveResult delivers it before Main
		// restarts and reloads for Tokyo, whose loaded temperature is 8.0℃.
		assertEquals(1, shadowOf(setting).getResultCode());
		shadowOf(main).receiveResult(toSetting, 1, shadowOf(setting).getResultIntent());
		controller.restart().start().resume();
		AppDriver.settle();
		assertEquals("Tokyo", AppDriver.text(main, R.id.tvPlace));
		assertEquals("8.0℃", AppDriver.text(main, R.id.tvTemperature));
	}

	@Test
	public void aboutOpensAbout() {
		Main main = open().get();
		shadowOf(main).clickMenuItem(ABOUT);
		assertEquals(About.class.getName(), AppDriver.nextActivity().getComponent().getClassName());
	}

	@Test
	public void backAsksBeforeExit() {
		Main main = open().get();
		// Back only opens a confirmation dialog; Main finishes only after its positive button is
		// pressed.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.settle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void portraitShowsTheAdBanner() {
		Main main = open().get();
		LinearLayout layout = (LinearLayout) main.findViewById(R.id.mainLayout);
		// In portrait the banner is the last child of mainLayout; the test expects it to read Ad
		// as a TextView.
		View last = layout.getChildAt(layout.getChildCount() - 1);
		assertTrue(last instanceof AdView);
		assertEquals("Ad", ((TextView) last).getText().toString());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsNoAdBanner() {
		Main main = open().get();
		LinearLayout layout = (LinearLayout) main.findViewById(R.id.mainLayout);
		assertFalse(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);
	}
}

/*
 * Robolectric tests for Setting. A place arrives by the MMWeather_set_place broadcast that
 * SearchPlace sends, and the spinners choose the temperature unit, date format and picture size.
 * The confirm button saves to the weather preferences and then opens Main or Loading. When Main
 * started the screen, marked by activity_start in the server preferences, confirm instead returns
 * a result.
 */
package cn.solrivel.android.weather.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** Job 2: the settings screen and its save paths. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * A chosen place as SearchPlace broadcasts it. alternateNames and timezone are JSON strings
	 * nested inside it, so their quotes are escaped twice.
	 */
	static final String TOKYO = "{\"name\":\"Tokyo\",\"lat\":\"35.6895\",\"lng\":\"139.69171\","
			+ "\"alternateNames\":\"[{\\\"lang\\\":\\\"en\\\",\\\"name\\\":\\\"Tokyo\\\"}]\","
			+ "\"timezone\":\"{\\\"timeZoneId\\\":\\\"Asia/Tokyo\\\"}\"}";

	private Application app;
	private SharedPreferences weather;
	private SharedPreferences server;
	private Setting setting;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		weather = app.getSharedPreferences("cn.solrivel.mmWeather", 0);
		server = app.getSharedPreferences("dl_server_ad_con", 0);
	}

	private Setting open() {
		setting = Robolectric.buildActivity(Setting.class).setup().get();
		return setting;
	}

	private void choosePlace(String json) {
		// The place arrives as JSON in the click extra; settle lets the receiver run on the main
		// looper.
		app.sendBroadcast(new Intent("MMWeather_set_place").putExtra("click", json));
		AppDriver.settle();
	}

	private void click(int id) {
		setting.findViewById(id).performClick();
	}

	@Test
	public void showsTheControlsWithTheirChoices() {
		open();
		// Two temperature units and three date formats; picture size index 1 is 480x320.
		assertEquals(2, ((Spinner) setting.findViewById(R.id.spinner_temperature)).getCount());
		assertEquals(3, ((Spinner) setting.findViewById(R.id.spinner_date)).getCount());
		assertEquals("480x320", ((Spinner) setting.findViewById(R.id.spinner_pic)).getItemAtPosition(1));
		// The second visible text on the window is the search hint, shown while no place is
		// chosen.
		assertEquals(app.getString(R.string.search_hint), AppDriver.texts(setting).get(1));
		// No device location: the box can't be ticked.
		assertFalse(((CheckBox) setting.findViewById(R.id.cb_location_update)).isEnabled());
	}

	@Test
	public void aChosenPlaceIsShownSavedAndMainOpens() {
		open();
		choosePlace(TOKYO);
		assertEquals("Tokyo", AppDriver.text(setting, R.id.btnPlace));
		((Spinner) setting.findViewById(R.id.spinner_temperature)).setSelection(1);
		click(R.id.btn_confirm);
		assertEquals("Tokyo", weather.getString("MM_WEATHER_LOCATION_PLACE", ""));
		// The whole place JSON is kept as MM_WEATHER_LOCATION_DATA, and its nested timezone string
		// is stored on its own.
		assertEquals(TOKYO, weather.getString("MM_WEATHER_LOCATION_DATA", ""));
		assertEquals("{\"timeZoneId\":\"Asia/Tokyo\"}", weather.getString("MM_WEATHER_LOCATION_TIME_ZONE", ""));
		// Spinner position 1 is saved as the unit index, the value MainTest uses for Fahrenheit.
		assertEquals(1, weather.getInt("MM_WEATHER_LOCATION_TMEP_SYMBOL", 0));
		assertEquals(Main.class.getName(), AppDriver.nextActivity().getComponent().getClassName());
		assertTrue(setting.isFinishing());
	}

	@Test
	public void anEmptyPlaceWithTheBoxOffIsRefused() {
		open();
		// With no place chosen and location update off, confirm toasts save_error, and it neither
		// finishes nor starts anything.
		click(R.id.btn_confirm);
		assertEquals(app.getString(R.string.save_error), AppDriver.lastToast());
		assertFalse(setting.isFinishing());
		assertNull(AppDriver.nextActivity());
	}

	@Test
	public void updateByLocationWithoutAPlaceOpensLoading() {
		open();
		CheckBox box = (CheckBox) setting.findViewById(R.id.cb_location_update);
		// The box is enabled by hand, since no device location exists in this test.
		box.setEnabled(true);
		box.setChecked(true);
		click(R.id.btn_confirm);
		// Location mode needs no place: the flag is saved, and Loading opens to find one.
		assertTrue(server.getBoolean("update_location_weather", false));
		assertEquals(Loading.class.getName(), AppDriver.nextActivity().getComponent().getClassName());
	}

	@Test
	public void fromMainAChangedUnitIsReturnedAsTheResult() {
		weather.edit().putString("MM_WEATHER_LOCATION_PLACE", "Tokyo").putString("MM_WEATHER_LOCATION_DATA", TOKYO).commit();
		// activity_start marks that Main opened Setting for a result.
		server.edit().putBoolean("activity_start", true).commit();
		open();
		((Spinner) setting.findViewById(R.id.spinner_temperature)).setSelection(1);
		click(R.id.btn_confirm);
		// The change comes back as result code 1 with action MMWeather_set_load and the place
		// name. symblo_update is stored under its own key, activity_start is cleared, and no
		// activity starts.
		assertEquals(1, shadowOf(setting).getResultCode());
		Intent result = shadowOf(setting).getResultIntent();
		assertEquals("MMWeather_set_load", result.getAction());
		assertEquals("Tokyo", result.getStringExtra("place"));
		assertEquals("symblo_update", weather.getString("symblo_update", ""));
		assertEquals(1, weather.getInt("MM_WEATHER_LOCATION_TMEP_SYMBOL", 0));
		assertFalse(server.getBoolean("activity_start", true));
		assertNull(AppDriver.nextActivity());
	}

	@Test
	public void notFromMainAChangedUnitAndDateFormatAreBothSavedAndLoadingOpens() {
		weather.edit().putString("MM_WEATHER_LOCATION_PLACE", "Tokyo").putString("MM_WEATHER_LOCATION_DATA", TOKYO).commit();
		open();
		((Spinner) setting.findViewById(R.id.spinner_temperature)).setSelection(1);
		((Spinner) setting.findViewById(R.id.spinner_date)).setSelection(2);
		// Without activity_start, both the unit and the date format are saved, and Loading opens
		// instead of a result being returned.
		click(R.id.btn_confirm);
		assertEquals(1, weather.getInt("MM_WEATHER_LOCATION_TMEP_SYMBOL", 0));
		assertEquals(2, weather.getInt("MM_WEATHER_LOCATION_DATE_FORMAT", 0));
		assertEquals(Loading.class.getName(), AppDriver.nextActivity().getComponent().getClassName());
	}

	@Test
	public void aRecreatedScreenLeavesOneReceiverAndOneLocationListener() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// A last known GPS fix makes Setting register for location updates.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		ActivityController<Setting> controller = Robolectric.buildActivity(Setting.class).setup();
		// recreate destroys the first Setting and builds another. Each must unregister what it
		// registered, leaving one place receiver and one location listener.
		controller.recreate();
		int receivers = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			receivers += wrapper.getIntentFilter().hasAction("MMWeather_set_place") ? 1 : 0;
		}
		assertEquals(1, receivers);
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
	}

	@Test
	public void cancelCloses() {
		open();
		click(R.id.btn_cancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(setting).getResultCode());
		assertTrue(setting.isFinishing());
	}

	@Test
	public void thePlaceButtonAsksForTheSearchThatSearchPlaceTakes() throws Exception {
		open();
		click(R.id.btnPlace);
		// The place button starts the search named by the default_searchable meta-data, which must
		// be .SearchPlace, and an ACTION_SEARCH intent in this package must resolve to
		// SearchPlace.
		ActivityInfo info = app.getPackageManager().getActivityInfo(setting.getComponentName(), PackageManager.GET_META_DATA);
		assertEquals(".SearchPlace", info.metaData.getString("android.app.default_searchable"));
		Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName());
		assertEquals(SearchPlace.class.getName(), app.getPackageManager().resolveActivity(search, 0).activityInfo.name);
	}
}

/*
 * Robolectric tests for the launcher activity Loading. Each test seeds the weather and server
 * preference files, the device's last known location or the server-list timestamp. It then starts
 * Loading with the package's launch intent and lets its background work settle. Finally it checks
 * which activity opens next and what was saved. Robolectric gives each test a fresh application,
 * so a test sees only what it writes itself.
 */
package cn.solrivel.android.weather.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the start, through the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
	private Application app;
	private SharedPreferences weather;
	private SharedPreferences server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// cn.solrivel.mmWeather holds the chosen place and cached weather. dl_server_ad_con holds
		// flags and timestamps such as update_location_weather and SAVE_SERVER_ADDRESS_UPDATE.
		weather = app.getSharedPreferences("cn.solrivel.mmWeather", 0);
		server = app.getSharedPreferences("dl_server_ad_con", 0);
	}

	private ActivityController<Loading> start() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs create, start and resume. settle then waits until the app's own threads
		// finish, so the next started activity is already recorded.
		ActivityController<Loading> controller = Robolectric.buildActivity(Loading.class, launch).setup();
		AppDriver.settle();
		return controller;
	}

	private void deviceAt(double lat, double lng) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers get the same fix, so the test holds whichever provider Loading reads.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location location = new Location(provider);
			location.setLatitude(lat);
			location.setLongitude(lng);
			shadowOf(lm).setLastKnownLocation(provider, location);
		}
	}

	@Test
	public void withNoSavedPlaceGoesToSetting() {
		start();
		assertEquals(Setting.class.getName(), AppDriver.nextActivity().getComponent().getClassName());
	}

	@Test
	public void withUpdateByLocationNamesTheNearestPlaceAndOpensMain() {
		// This flag makes Loading name the place from the device's location instead of a saved
		// place.
		server.edit().putBoolean("update_location_weather", true).commit();
		// 35.70, 139.70 is about 1.4 km from the Tokyo coordinates used in the other tests, so
		// Tokyo is the nearest place.
		deviceAt(35.70, 139.70);
		ActivityController<Loading> loading = start();
		Intent main = AppDriver.nextActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertEquals("Tokyo", weather.getString("MM_WEATHER_LOCATION_PLACE", ""));
		// Main receives the saved location string as its intent action.
		assertEquals(weather.getString("MM_WEATHER_LOCATION", ""), main.getAction());
		assertTrue(weather.getBoolean("UPDATE_MAIN_DATA", false));
		// Finished, it stops asking for the device's location.
		assertTrue(loading.get().isFinishing());
		// Running the rest of the lifecycle must leave no location listener registered with the
		// shadow LocationManager.
		loading.pause().stop().destroy();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void aSpotWithNoPlaceNearbyIsNamedMyLocation() {
		server.edit().putBoolean("update_location_weather", true).commit();
		// 0, -140 is open ocean with no place nearby, so the name falls back to the my_location
		// string.
		deviceAt(0, -140);
		start();
		assertEquals(Main.class.getName(), AppDriver.nextActivity().getComponent().getClassName());
		assertEquals(app.getString(R.string.my_location), weather.getString("MM_WEATHER_LOCATION_PLACE", ""));
	}

	@Test
	public void withASavedPlaceAndItsWeatherOpensMain() {
		// A saved place, its coordinates and a cached current-weather JSON let Loading go straight
		// to Main.
		weather.edit().putString("MM_WEATHER_LOCATION_PLACE", "Paris")
				.putString("MM_WEATHER_LOCATION_DATA", "{\"lat\":\"48.85\",\"lng\":\"2.35\"}")
				.putString("TOADY_WEATHER_INFO", "{\"temperature\":\"6\"}").commit();
		start();
		assertEquals(Main.class.getName(), AppDriver.nextActivity().getComponent().getClassName());
	}

	@Test
	public void withNoLocationSourceShowsErrorWithTheSettingButtons() {
		// Neither provider has a last known location, so location mode has nothing to use and
		// Error opens instead.
		server.edit().putBoolean("update_location_weather", true).commit();
		start();
		Intent error = AppDriver.nextActivity();
		assertEquals(Error.class.getName(), error.getComponent().getClassName());
		Error screen = Robolectric.buildActivity(Error.class, error).setup().get();
		assertEquals(app.getString(R.string.use_Wirelessnetwork), AppDriver.text(screen, R.id.tvError));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnSysSetting).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnAppSetting).getVisibility());
	}

	@Test
	public void refreshesTheServerListOnceADay() {
		// The server list is written to this file in app storage; if it is still absent after the
		// first start, no refresh ran.
		File list = new File(app.getFilesDir(), "server_address_list.txt");
		// One hour since the last refresh is under a day, so the list is left alone. At 25 hours
		// it is rewritten and the timestamp is reset to within a minute of now.
		server.edit().putLong("SAVE_SERVER_ADDRESS_UPDATE", System.currentTimeMillis() - 3600000L).commit();
		start();
		assertFalse(list.exists());

		server.edit().putLong("SAVE_SERVER_ADDRESS_UPDATE", System.currentTimeMillis() - 25 * 3600000L).commit();
		start();
		assertTrue(list.length() > 0);
		assertTrue(System.currentTimeMillis() - server.getLong("SAVE_SERVER_ADDRESS_UPDATE", 0) < 60000L);
	}
}

/*
 * Robolectric tests for the About and Error screens. They build each activity directly, click its
 * views and check the intents started or the preferences changed. About hands its links to a
 * chooser and its address to a mail intent. Error shows its text extra and offers buttons whose
 * visibility depends on the intent_to_setting flag.
 */
package cn.solrivel.android.weather.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 8 and 9: About and Error. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void aboutOpensItsLinksAndMail() {
		About about = Robolectric.buildActivity(About.class).setup().get();
		about.findViewById(R.id.mmweather_t).performClick();
		Intent chooser = AppDriver.nextActivity();
		// Links go out wrapped in a chooser, so the VIEW intent is read from the chooser's
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(app.getString(R.string.about_url_mmweather_t), link.getDataString());

		about.findViewById(R.id.mmweather_blog).performClick();
		Intent blog = AppDriver.nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.about_url_mmweather_blog), blog.getDataString());

		about.findViewById(R.id.about_email).performClick();
		Intent mail = AppDriver.nextActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The mail intent's data is a mailto URI built from the about_text_email string.
		assertEquals("mailto:" + app.getString(R.string.about_text_email), mail.getDataString());
	}

	private Error error(String text) {
		// Error reads its message from the text extra.
		Intent intent = new Intent(app, Error.class).putExtra("text", text);
		return Robolectric.buildActivity(Error.class, intent).setup().get();
	}

	@Test
	public void errorShowsTheMessageAndOkRestartsWithALocationUpdate() {
		SharedPreferences weather = app.getSharedPreferences("cn.solrivel.mmWeather", 0);
		weather.edit().putString("MM_WEATHER_LOCATION_PLACE", "Paris").commit();
		Error screen = error("No route to host");
		assertEquals("No route to host", AppDriver.text(screen, R.id.tvError));
		assertEquals(View.GONE, screen.findViewById(R.id.btnSysSetting).getVisibility());
		// Just opening Error already clears the saved place.
		assertEquals("", weather.getString("MM_WEATHER_LOCATION_PLACE", ""));

		// OK sets update_location_weather and finishes. It also asks the ActivityManager to kill
		// the app's background processes, which the shadow records as the background package.
		screen.findViewById(R.id.btnOk).performClick();
		assertTrue(app.getSharedPreferences("dl_server_ad_con", 0).getBoolean("update_location_weather", false));
		assertTrue(screen.isFinishing());
		assertEquals(app.getPackageName(), shadowOf(app.getSystemService(android.app.ActivityManager.class)).getBackgroundPackage());
	}

	@Test
	public void errorSettingButtonsOpenTheAppAndSystemSettings() {
		app.getSharedPreferences("dl_server_ad_con", 0).edit().putBoolean("intent_to_setting", true).commit();
		Error screen = error("x");
		screen.findViewById(R.id.btnAppSetting).performClick();
		assertEquals(Setting.class.getName(), AppDriver.nextActivity().getComponent().getClassName());

		// The first screen reset intent_to_setting, so a second screen hides the system-settings
		// button until the flag is set again.
		screen = error("x");
		assertEquals(View.GONE, screen.findViewById(R.id.btnSysSetting).getVisibility());
		app.getSharedPreferences("dl_server_ad_con", 0).edit().putBoolean("intent_to_setting", true).commit();
		screen = error("x");
		screen.findViewById(R.id.btnSysSetting).performClick();
		// The system button opens the platform's security settings page by component name.
		assertEquals("com.android.settings.SecuritySettings", AppDriver.nextActivity().getComponent().getClassName());
	}
}

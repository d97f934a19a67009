package cn.solrivel.android.weather.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app (README: "Start"): resolves the manifest's MAIN/LAUNCHER activity, starts it, lets
 * its threads and looper run, follows each activity that the app starts and prints each screen's
 * class and visible texts. Outside the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		for (int screens = 0; intent != null && screens < 10; screens++) {
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			AppDriver.settle();
			System.out.println("== " + screen.getSimpleName());
			for (String text : AppDriver.texts(activity)) {
				System.out.println("   " + text);
			}
			intent = AppDriver.nextActivity();
		}
	}
}

package cn.solrivel.android.weather.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 11: the update download. */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateServiceTest {
	private Application app;
	private VersionUpdateService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	private Notification download() {
		Intent intent = new Intent(app, VersionUpdateService.class).putExtra("titleId", R.string.apk_name);
		service = Robolectric.buildService(VersionUpdateService.class, intent).create().startCommand(0, 1).get();
		AppDriver.settle();
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
	}

	@Test
	public void downloadsTheUpdateAndOffersItsInstall() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Notification done = download();
		File apk = new File(Environment.getExternalStorageDirectory(), "apk_adress/" + app.getString(R.string.apk_name) + ".apk");
		assertEquals(64 * 1024, apk.length());
		assertEquals(app.getString(R.string.software_download_end), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent install = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void withNoStorageItReportsTheFailure() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Notification failed = download();
		assertEquals(app.getString(R.string.software_download_error), failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}

package cn.solrivel.android.weather.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

	@Test
	public void roundsHalfUpOnTheDecimalValue() {
		assertEquals(39.91, Tools.round(39.9075, 2), 0);
		assertEquals(2.68, Tools.round(2.675, 2), 0);
		assertEquals(-5.0, Tools.round(-4.5, -1), 0);
	}

	@Test
	public void parsesJsonIntoTextValues() throws JSONException {
		List<HashMap<String, Object>> list = Tools.parseJSONData2List("[{\"hi\":6,\"alt\":[{\"lang\":\"en\"}]},{}]");
		assertEquals(2, list.size());
		assertEquals("6", list.get(0).get("hi"));
		assertEquals("[{\"lang\":\"en\"}]", list.get(0).get("alt"));
		assertNull(Tools.parseJSONData2List(""));
		assertNull(Tools.parseJSONData2HashMap(null));
		assertEquals("Asia/Tokyo", Tools.parseJSONData2HashMap("{\"tz\":\"Asia/Tokyo\"}").get("tz"));
	}

	@Test(expected = JSONException.class)
	public void aListOfNonObjectsIsRefused() throws JSONException {
		Tools.parseJSONData2List("[1,2]");
	}

	@Test
	public void readsLatAndLngAsNumbersOrZero() {
		assertEquals(35.6895, Tools.getLatAndLng("{\"lat\":\"35.6895\",\"lng\":139.7}", "lat"), 0);
		assertEquals(139.7, Tools.getLatAndLng("{\"lat\":\"35.6895\",\"lng\":139.7}", "lng"), 0);
		assertEquals(0, Tools.getLatAndLng("", "lat"), 0);
		assertEquals(0, Tools.getLatAndLng("{\"lat\":\"north\"}", "lat"), 0);
		assertEquals(0, Tools.getLatAndLng(null, "lat"), 0);
	}

	@Test
	public void picturesComeInTwoSizes() {
		assertEquals("640x960", Tools.getPicFormats(-1));
		assertEquals("640x960", Tools.getPicFormats(0));
		assertEquals("480x320", Tools.getPicFormats(1));
	}

	@Test
	public void aPictureWhoseFileCannotBeOpenedIsNotSaved() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File notADirectory = File.createTempFile("pics", "");
		Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		Tools.saveMyBitmap(RuntimeEnvironment.getApplication(), notADirectory.getPath() + "/", ".jpg", "today", picture);
		assertFalse(new File(notADirectory, "today.jpg").exists());
	}

	@Test
	public void anUnansweredAddressGivesNoData() throws Exception {
		assertNull(Tools.getDataByUrl("http://localhost:8765/nothing"));
		assertNull(Tools.getDataByUrl(null));
	}
}

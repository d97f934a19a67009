package cn.solrivel.android.weather.app;

import android.app.Application;
import android.graphics.Bitmap;

/**
 * The application; it keeps the day's picture for ShowBigImage.
 */
public class PublicData extends Application {
	/**
	 * Null until setBitmap is first called; it lasts as long as the process.
	 */
	private Bitmap bitmap;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}

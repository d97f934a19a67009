/*
 * Shows the bitmap held by the PublicData application object, scaled to fit the screen while
 * keeping its aspect ratio; with no bitmap the image view keeps its layout default.
 */
package cn.solrivel.android.weather.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

public class ShowBigImage extends Activity{

	private static final String TAG = "ShowBigImage";

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.show_bigimage);

		ImageView imageswitcher = (ImageView) findViewById(R.id.imageswitcher);

		PublicData pd = (PublicData)getApplication();
		Bitmap bitmap = pd.getBitmap();

		if(null != bitmap){
			try {
				final DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int displayWidth = dm.widthPixels;
				int displayHeight = dm.heightPixels;
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				float scaleWidth = (float) displayWidth / width;
				float scaleHeight = (float) displayHeight / height;
				// Takes the smaller factor so both sides fit; for a 1080x1920 screen and a
				// 2000x1000 bitmap, 0.54 beats 1.92, giving 1080x540.
				float scale = scaleWidth > scaleHeight ? scaleHeight : scaleWidth;
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				
				Bitmap newBitMap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
				BitmapDrawable d2 = new BitmapDrawable(getResources(),newBitMap);
				imageswitcher.setImageDrawable(d2);
			} catch (Exception e) {
				// Any scaling failure shows the error drawable instead.
				imageswitcher.setImageResource(R.drawable.error);
				Log.e(TAG, e.toString());
			}
		}
		

	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestory()");
		super.onDestroy();
	}

}

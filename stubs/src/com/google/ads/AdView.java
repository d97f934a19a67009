/*
 * Stand-in for the ad service's AdView: the ad service is not rebuilt here (see README). It is a
 * plain banner-sized box that shows "Ad" once an ad is requested.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (adSize.width * density));
		setMinimumHeight((int) (adSize.height * density));
		setGravity(Gravity.CENTER);
	}

	/**
	 * Shows a fixed label; the real AdView fetches an ad.
	 */
	public void loadAd(AdRequest request) {
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		setText("Ad");
	}
}

/*
 * Stand-in for the ad service's banner view (com.google.ads.AdView), which is not served.
 * The ad service is not rebuilt: the view is a plain grey strip with the word "Ad", sized like
 * the requested banner, and loadAd fetches nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	private static final String TAG = "AdView";

	private final String adUnitId;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
		float density = activity.getResources().getDisplayMetrics().density;
		setMinHeight(Math.round(adSize.getHeightDp() * density));
		setMinWidth(Math.round(adSize.getWidthDp() * density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0xDD, 0xDD, 0xDD));
		setTextColor(Color.rgb(0x66, 0x66, 0x66));
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		setText("Ad");
	}

	/**
	 * Fetches nothing: the placeholder stays as it is.
	 */
	public void loadAd(AdRequest request) {
		Log.d(TAG, "loadAd for " + adUnitId + ": no ad service, placeholder kept");
	}
}

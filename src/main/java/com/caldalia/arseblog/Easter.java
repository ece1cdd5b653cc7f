/*
 * Shows the bundled info.html asset in a WebView after applying the stored rotate mode, and
 * finishes on back.
 */
package com.caldalia.arseblog;

import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

public class Easter extends BaseActivity {

	WebView easterWeb;
	AnimationDrawable logoAnimation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.easter);

		// Preferences are loaded before rotateMode is read, so the stored value is the one
		// applied.
		ArseblogAppPreferences.loadPreferences(getBaseContext());
		Helper.setRotateMode(this, ArseblogAppPreferences.rotateMode);

		easterWeb = (WebView) findViewById(R.id.easterWeb);

		easterWeb.loadUrl("file:///android_asset/info.html");

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only on API level 4 or lower, a back press with repeat count 0 calls onBackPressed,
		// which finishes. The event still goes on to the superclass afterwards.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT) { // if pre-android 2.0 (lower than 5 value), capture back button
			if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
				onBackPressed();
			}
		}

		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onBackPressed() {
		finish();
	}


}

/*
 * Shows an about screen: it loads preferences and applies the stored rotation mode, puts the
 * installed version name after the app title, opens a web page when one text is tapped, and turns
 * email addresses and @handles in another text into links. A frame animation on the logo starts
 * once the window gains focus. On old platform versions the back key is routed to onBackPressed by
 * hand.
 */
package com.caldalia.arseblog;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class About extends BaseActivity {
	TextView caldaliaWeb;
	AnimationDrawable logoAnimation;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.about);
		// Preferences are loaded first so that the rotateMode read on the next line comes from
		// what loadPreferences stored.
		ArseblogAppPreferences.loadPreferences(getBaseContext()); 
		Helper.setRotateMode(this, ArseblogAppPreferences.rotateMode);
				
		caldaliaWeb = (TextView) findViewById(R.id.caldaliaWeb);
		TextView appName = (TextView) findViewById(R.id.aboutAppName);
		ImageView logoImage = (ImageView) findViewById(R.id.logoImage);
		// Setting the animation resource as the background lets getBackground return it as an
		// AnimationDrawable; the cast fails if the resource is not a frame animation.
		logoImage.setBackgroundResource(R.anim.caldalia);
		logoAnimation = (AnimationDrawable) logoImage.getBackground();
        
		caldaliaWeb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.appmaker.example");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
		});
		// If the package lookup fails, the exception is only printed and the name text keeps its
		// layout value; with versionName "1.2" the text becomes the app name followed by " V1.2".
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					this.getPackageName(), 0);
			appName.setText(getString(R.string.app_name)+" V"+ info.versionName);
		} catch(Exception e) {
			System.out.println(" Exception in onCreate() : e = "+e);
		}
		// The link text becomes group 1, the handle without its '@', so "@gooner" links to the
		// Twitter scheme with "gooner" appended.
		Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {
	        public final String transformUrl(final Matcher match, String url) {
	            return match.group(1);
	        }
	     };
	     TextView callMeText = (TextView) findViewById(R.id.callMeText);
	     // Email links are added first, and the second addLinks call adds handle links to the same
	     // text.
	     Linkify.addLinks(callMeText, Linkify.EMAIL_ADDRESSES);
	     Pattern pattern = Pattern.compile("@([A-Za-z0-9_-]+)");
	     String scheme = "http://twitter.com/";
	     Linkify.addLinks(callMeText, pattern, scheme, null, mentionFilter);
		}
	
	/**
	 * Starting in onCreate can leave a frame animation still, because the view is not yet attached
	 * to a window; starting on focus gain avoids that, and it runs again each time focus returns.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
	    if (hasFocus) logoAnimation.start();
	    }

    /**
     * Up to API level 4 the framework does not call onBackPressed, so the first back press (repeat
     * count 0) calls it here; the event still goes to super afterwards.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT  
				&& keyCode == KeyEvent.KEYCODE_BACK 
				&& event.getRepeatCount()  == 0)  onBackPressed(); //call method for Android 1.6
		return super.onKeyDown(keyCode, event);
	}
	   
    public void onBackPressed() {
	    this.finish();		
		}

}

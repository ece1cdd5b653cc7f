/*
 * Loads preferences, asks RSSDB to acknowledge all articles, then starts Launcher and finishes
 * itself, so it shows no screen of its own.
 */
package com.caldalia.arseblog;

import android.content.Intent;
import android.os.Bundle;

public class NotifyReceiver extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		ArseblogAppPreferences.loadPreferences(this);		
		RSSDB.getInstance(this).acknowledgeAllArticles();
		Intent i = new Intent( this, Launcher.class ); 
		startActivity( i );
		finish();
		
	}
	
	
}

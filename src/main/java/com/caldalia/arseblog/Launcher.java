/*
 * Start activity that loops between MainMenu and Preferences with startActivityForResult, and
 * finishes once neither asks for the other. Returning from preferences applies the settings and
 * reopens the main menu.
 */
package com.caldalia.arseblog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Launcher extends Activity {

	public final static int FROM_PREFERENCES = 1000;
	public final static int LAUNCH_PREFERENCES = 1001;
	public final static int FROM_MAIN_MENU = 1002;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Settings are applied before the main menu restarts, so it opens with the new values.
		if (requestCode == FROM_PREFERENCES) {
			MainMenu.applySettings(this);
			launchMainMenu();
		} else if (requestCode == FROM_MAIN_MENU && resultCode == LAUNCH_PREFERENCES) {
			launchPreferences();
		} else {
			// Any other return, such as backing out of the main menu, closes the launcher.
			finish();
		}
	}

	private void launchMainMenu() {
		Intent i = new Intent(this, MainMenu.class);
		// the widget's extras open its feed once, not again on return from preferences
		i.putExtras(getIntent());
		getIntent().replaceExtras((Bundle) null);
		// The request code tells onActivityResult which screen has returned.
		startActivityForResult(i, FROM_MAIN_MENU);
	}

	private void launchPreferences() {
		Intent i = new Intent(this, Preferences.class);
		startActivityForResult(i, FROM_PREFERENCES);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		launchMainMenu();
	}

}

/*
 * Preference screen that only shows the entries declared in R.xml.hidden_prefs, with no listeners
 * attached.
 */
package com.caldalia.arseblog;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class HiddenPreferences extends PreferenceActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);

    addPreferencesFromResource(R.xml.hidden_prefs);

  }
}

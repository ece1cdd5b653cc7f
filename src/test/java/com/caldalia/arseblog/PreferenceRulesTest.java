/*
 * Checks the rules kept in ArseblogAppPreferences' static fields and two Helper mappings. Turning
 * push on forces the update interval to -1, and turning it off restores the stored interval.
 * Compose fields are committed only when they differ from what was last written. Font-size codes
 * map to em factors, and rotate codes to requested screen orientations.
 */
package com.caldalia.arseblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ArseblogAppPreferences' rules and Helper.getFontEm / setRotateMode. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceRulesTest {

	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Test
	public void pushForcesNoIntervalAndComposeFieldsAreWrittenOnce() {
		// The interval is stored as text, and loadPreferences reads it as the number 60.
		prefs.edit().putString("updateIntervalMins", "60").commit();
		ArseblogAppPreferences.loadPreferences(app);
		assertEquals(60, ArseblogAppPreferences.updateIntervalMins);
		ArseblogAppPreferences.setPushEnabled(app, true);
		assertEquals(-1, ArseblogAppPreferences.updateIntervalMins);
		ArseblogAppPreferences.setPushEnabled(app, false);
		assertEquals(60, ArseblogAppPreferences.updateIntervalMins);

		// Name and email are written, and the email is also kept in the static yourEmail.
		ArseblogAppPreferences.commitComposeFields(app, "Ann", "ann@mail.example", "");
		assertEquals("Ann", prefs.getString("yourname", null));
		assertEquals("ann@mail.example", ArseblogAppPreferences.yourEmail);
		// the same values again write nothing: a change made meanwhile stays
		prefs.edit().putString("yourwebsite", "w").commit();
		ArseblogAppPreferences.commitComposeFields(app, "Ann", "ann@mail.example", "");
		assertEquals("w", prefs.getString("yourwebsite", null));

		// The touch-logo setting is stored as a one-letter code. H selects the home action and not
		// the top action.
		prefs.edit().putString("touchLogo", "H").commit();
		ArseblogAppPreferences.loadPreferences(app);
		assertTrue(ArseblogAppPreferences.touchLogoModeIs(ArseblogAppPreferences.TOUCH_LOGO_ACTION_HOME));
		assertFalse(ArseblogAppPreferences.touchLogoModeIs(ArseblogAppPreferences.TOUCH_LOGO_ACTION_TOP));
	}

	@Test
	public void fontEmFollowsTheSizeAndRotateModeTheSetting() {
		ArseblogAppPreferences.loadPreferences(app);
		// Each size code is paired with its expected em: S 0.8, M 1.0, L 1.3, X 1.5, 2 1.8. The
		// code Q, not in that list, gives 1.0, the same as M.
		String[] sizes = {"S", "M", "L", "X", "2", "Q"};
		float[] em = {0.8f, 1.0f, 1.3f, 1.5f, 1.8f, 1.0f};
		for (int i = 0; i < sizes.length; i++) assertEquals(sizes[i], em[i], Helper.getFontEm(sizes[i]), 0.0001f);

		// The activity is built without lifecycle steps; its requested orientation is read
		// straight back after each call.
		Activity a = Robolectric.buildActivity(Activity.class).get();
		Helper.setRotateMode(a, "P");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		Helper.setRotateMode(a, "L");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		Helper.setRotateMode(a, "A");
		// A gives the sensor-driven orientation rather than portrait or landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, a.getRequestedOrientation());
	}
}

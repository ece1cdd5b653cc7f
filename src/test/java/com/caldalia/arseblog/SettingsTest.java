/*
 * Walks the settings round trip through Launcher. The menu's settings button finishes the menu
 * with LAUNCH_PREFERENCES as its result, and the test hands that result to the launcher, which
 * opens Preferences. With external storage removed, SD caching is switched off and greyed out.
 * Clear-cache toggles on each click, and the interval and push items update their texts. Going
 * back hands the result to the launcher again, and the new menu deletes cached images and
 * schedules the chosen interval.
 */
package com.caldalia.arseblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings button, Launcher's shuttle to Preferences and back, the items. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class SettingsTest {

	@Test
	public void settingsOpenThroughLauncherAndTheirItemsWork() throws Exception {
		TestHost.newProcess();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// SD caching is on before the screen opens, so the screen must find the storage missing
		// and turn it off.
		prefs.edit().putBoolean("cacheToSD", true).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainMenu menu = Steps.start();
		Steps.buttons(menu).get(Steps.SETTINGS).performClick();
		assertTrue(menu.isFinishing());
		assertEquals(Launcher.LAUNCH_PREFERENCES, shadowOf(menu).getResultCode());
		// The finished menu's result is passed to the launcher by hand, and Steps.next builds the
		// activity the launcher then starts.
		shadowOf(Steps.launcher).receiveResult(menu.getIntent(), Launcher.LAUNCH_PREFERENCES, null);
		Preferences settings = Steps.next(Steps.launcher, Preferences.class);

		// no external storage: SD caching is switched off and greyed
		assertFalse(settings.findPreference("cacheToSD").isEnabled());
		assertFalse(prefs.getBoolean("cacheToSD", true));
		assertEquals("Cache Location Invalid, External Cache Disabled", ShadowToast.getTextOfLatestToast());

		// Each click flips the pending clear and its summary; a second click cancels it.
		Steps.clickPreference(settings, "clearCache");
		assertTrue(ArseblogAppPreferences.performClearCache);
		assertEquals("Cache Images Are Going To Be Deleted On Return To Main Menu",
				settings.findPreference("clearCache").getSummary());
		Steps.clickPreference(settings, "clearCache");
		assertFalse(ArseblogAppPreferences.performClearCache);
		assertEquals("Select To Clear Cache Images", settings.findPreference("clearCache").getSummary());

		ListPreference interval = (ListPreference) settings.findPreference("updateIntervalMins");
		assertEquals("Disabled", interval.getSummary());
		// Setting 60 minutes changes the summary from Disabled to Update every hour.
		interval.setValue("60");
		assertEquals("Update every hour", interval.getSummary());

		assertEquals("Enable push notifications", settings.findPreference("pushNotification").getTitle());
		Steps.clickPreference(settings, "pushNotification");
		// The push item is started for a result, so the settings hear when that screen closes.
		assertEquals(ChangePushNotification.class.getName(),
				shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// back in the menu: the image cache is cleared and the new interval scheduled
		Steps.clickPreference(settings, "clearCache");
		// An image cached now must be gone once the menu is shown again.
		int image = RSSDB.getInstance(settings).preCacheImage(1, "http://img.example/a.jpg");
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		shadowOf(Steps.launcher).receiveResult(settings.getIntent(), 0, null);
		Steps.next(Steps.launcher, MainMenu.class);
		assertFalse(RSSDB.getInstance(settings).existsImage(image));
		// The scheduled repeat is the chosen 60 minutes in milliseconds: 60 × 60 × 1000 =
		// 3,600,000.
		assertEquals(60 * 60 * 1000L, shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class))
				.getNextScheduledAlarm().interval);
	}
}

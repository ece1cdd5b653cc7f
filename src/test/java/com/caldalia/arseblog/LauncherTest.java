/*
 * Starts a fresh process and counts the main menu's buttons (12), then turns the menuTwitter
 * preference off and checks that a new start shows 11, one fewer.
 */
package com.caldalia.arseblog;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherOpensMainMenuWithTheEnabledButtons() throws Exception {
		TestHost.newProcess();
		assertEquals(12, Steps.buttons(Steps.start()).size());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("menuTwitter", false).commit();
		assertEquals(11, Steps.buttons(Steps.start()).size());
	}
}

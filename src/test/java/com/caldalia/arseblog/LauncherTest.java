package com.caldalia.arseblog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	private int startAndCountButtons() {
		TestHost.bindUpdateService();
		Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
		MainMenu menu = Robolectric.buildActivity(MainMenu.class, next).setup().get();
		TableLayout table = (TableLayout) menu.menu.findViewById(R.id.TableLayout01);
		int buttons = 0;
		for (int r = 0; r < table.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) table.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) {
				// the blanks that pad the last row take no clicks
				if (row.getChildAt(i).hasOnClickListeners()) buttons++;
			}
		}
		return buttons;
	}

	@Test
	public void launcherOpensMainMenuWithTheEnabledButtons() throws Exception {
		TestHost.newProcess();
		assertEquals(12, startAndCountButtons());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("menuTwitter", false).commit();
		assertEquals(11, startAndCountButtons());
	}
}

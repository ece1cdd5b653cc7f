/*
 * Walks the main menu's hidden parts in one test, in an order each step relies on. The update
 * service first stores two blog and two news items from a local server. Long-clicks then open the
 * hidden preferences and the debug console and turn ads off, and the console's items are clicked
 * in turn and checked by toast, stored rows, the mail chooser, the alarm and stored flags. Last,
 * typed keys, a menu button and the options menu start their activities.
 */
package com.caldalia.arseblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Hidden settings, ads code, debug console and its items, easter code, options menu, Facebook. */
@RunWith(RobolectricTestRunner.class)
public class HiddenPartsTest {

	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Takes the next started activity off the shadow's queue, so each call checks the one after
	 * the last.
	 */
	private String started(MainMenu menu) {
		return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void hiddenPartsOpenAndDoTheirWork() throws Exception {
		TestHost.newProcess();
		try (LocalServer server = new LocalServer()) {
			server.serve("feeds.feedburner.com", "/arseblog", Steps.rss("Blog two", "Blog one"));
			server.serve("feeds.feedburner.com", "/arseblognews", Steps.rss("News two", "News one"));
			TestHost.bindUpdateService().updateArticles(new Feed(-1, "BN"), false);
			Steps.waitFor(() -> !UpdateService.isUpdating());
		}
		MainMenu menu = Steps.start();
		List<View> buttons = Steps.buttons(menu);
		// Three long-clicks on About open the hidden preferences.
		for (int i = 0; i < 3; i++) buttons.get(Steps.ABOUT).performLongClick();
		HiddenPreferences hidden = Steps.next(menu, HiddenPreferences.class);
		assertNotNull(hidden.findPreference(ArseblogAppPreferences.menuHiddenGunnerblogKey));
		buttons.get(Steps.BLOGROLL).performLongClick();
		DebugConsole console = Steps.next(menu, DebugConsole.class);
		// This long-click both disables ads with a toast and starts Easter.
		buttons.get(Steps.SETTINGS).performLongClick();
		assertTrue(ArseblogAppPreferences.disableAds);
		assertEquals("ooops Adverts DISABLED", ShadowToast.getTextOfLatestToast());
		assertEquals(Easter.class.getName(), started(menu));

		Steps.clickPreference(console, "deleteLatestBlog");
		assertEquals("Deleted Latest Blog In " + AppInfo.title[1], ShadowToast.getTextOfLatestToast());
		// After the latest blog article is deleted, Blog one heads the feed 1 list.
		assertEquals("Blog one", RSSDB.getInstance(app).getArticles(app, 1, false, "1").get(0).title);
		Steps.clickPreference(console, "deleteLatestNews");
		assertEquals("News one", RSSDB.getInstance(app).getArticles(app, 11, false, "1").get(0).title);
		Steps.clickPreference(console, "deleteArsecasts");
		assertEquals("Deleted Blog " + AppInfo.title[4], ShadowToast.getTextOfLatestToast());

		Steps.clickPreference(console, "sendDebugLog");
		Intent chooser = shadowOf(console).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@developer.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// the log stays private: the mail app gets a content URI and the right to read it
		Uri attached = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", attached.getScheme());
		// The read grant is what lets the mail app open the content URI; the log text is then read
		// back through the same resolver.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		String log = new String(app.getContentResolver().openInputStream(attached).readAllBytes());
		assertTrue(log, log.contains("*** Settings ***") && log.contains("Push Enabled: false"));

		Steps.clickPreference(console, "scheduleUpdate");
		assertEquals("Background Update Scheduled 10 Seconds From Now", ShadowToast.getTextOfLatestToast());
		// An interval of 0 means the scheduled alarm fires once rather than repeating.
		assertEquals(0, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().interval);

		ArseblogAppPreferences.commitBoolean(app, "announce_push", true);
		Steps.clickPreference(console, "redoNewFeature");
		// Read with a default of true, so false shows the flag was stored as false, not just
		// removed.
		assertFalse(ArseblogAppPreferences.getBooleanValue(app, "announce_push", true));
		Steps.clickPreference(console, "redoChangeLog");
		assertEquals("Change Log Acceptance Cancelled", ShadowToast.getTextOfLatestToast());
		Steps.clickPreference(console, "redoEULA");
		assertEquals("EULA Acceptance Cancelled", ShadowToast.getTextOfLatestToast());

		// the easter code typed on the keyboard
		for (char c : "examplexxx".toCharArray()) {
			// Each letter maps to its key code by upper-case name; after the last key the menu
			// starts Easter.
			int code = KeyEvent.keyCodeFromString("KEYCODE_" + Character.toUpperCase(c));
			menu.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		}
		assertEquals(Easter.class.getName(), started(menu));

		buttons.get(5).performClick();
		Intent facebook = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		assertEquals("http://m.facebook.com/examplepage", facebook.getDataString());

		RoboMenu options = new RoboMenu(menu);
		menu.onCreateOptionsMenu(options);
		// Item 0 opens About, item 2 a share chooser whose inner intent carries the text, and item
		// 1, left for last because it finishes the menu, sets the LAUNCH_PREFERENCES result.
		menu.onOptionsItemSelected(options.getItem(0));
		assertEquals(About.class.getName(), started(menu));
		menu.onOptionsItemSelected(options.getItem(2));
		Intent share = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Try the Official Arseblog App for Android http://amzn.to/exampleapp", share.getStringExtra(Intent.EXTRA_TEXT));
		menu.onOptionsItemSelected(options.getItem(1));
		assertTrue(menu.isFinishing());
		assertEquals(Launcher.LAUNCH_PREFERENCES, shadowOf(menu).getResultCode());
	}
}

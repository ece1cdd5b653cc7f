package com.caldalia.arseblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Shared steps of the settings, push, update, widget, page and hidden-part tests. */
class Steps {

	/** The app from its start: Launcher, then the MainMenu it opens. */
	static Activity launcher;

	static MainMenu start() {
		return start(new Intent());
	}

	static MainMenu start(Intent fromHome) {
		TestHost.bindUpdateService();
		launcher = Robolectric.buildActivity(Launcher.class, fromHome).setup().get();
		return next(launcher, MainMenu.class);
	}

	/** The activity that from started last, as the platform would open it. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/** The menu's buttons in grid order (blanks left out). */
	static List<View> buttons(MainMenu menu) {
		TableLayout table = (TableLayout) menu.menu.findViewById(R.id.TableLayout01);
		List<View> found = new ArrayList<>();
		for (int r = 0; r < table.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) table.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) {
				if (row.getChildAt(i).hasOnClickListeners()) found.add(row.getChildAt(i));
			}
		}
		return found;
	}

	// positions with the default buttons
	static final int BLOGROLL = 9, ABOUT = 10, SETTINGS = 11;

	/** A person's tap on a preference row. */
	static void clickPreference(android.preference.PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		Object wanted = screen.findPreference(key);
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			if (list.getAdapter().getItem(p) == wanted) {
				list.performItemClick(null, p, 0);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	/** A small RSS feed, newest item first. */
	static String rss(String... titles) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>t</title>");
		int day = 20;
		for (String t : titles) {
			s.append("<item><title>").append(t).append("</title><link>http://arseblog.com/")
					.append(day).append("</link><guid>http://arseblog.com/").append(day)
					.append("</guid><pubDate>Mon, ").append(day--).append(" Oct 2025 10:00:00 +0000</pubDate>")
					.append("<description>About ").append(t).append("</description><content:encoded><![CDATA[<p>")
					.append(t).append("</p>]]></content:encoded></item>");
		}
		return s.append("</channel></rss>").toString();
	}
}

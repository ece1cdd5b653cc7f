/*
 * Creates a widget for WidgetProvider and checks its empty state. It then runs a feed update
 * against a local server and checks that the widget shows the newest article in the newly chosen
 * style, and that a tap opens the app at the chosen feed. WidgetHost is installed as the widget
 * manager's shadow so updates by provider reach the widget.
 */
package com.caldalia.arseblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The widget shows the chosen feed's newest article; a tap opens the app at that feed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class WidgetTest {

	/**
	 * The resource id the background ImageView's drawable was made from, compared against the
	 * widget_bg drawables.
	 */
	private static int background(View widget) {
		return shadowOf(((ImageView) widget.findViewById(R.id.BlogBackground)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void widgetShowsTheNewestOfItsFeedAndOpensIt() throws Exception {
		TestHost.newProcess();
		Application app = RuntimeEnvironment.getApplication();
		// widgetTarget 11 is the feed id that the tap later carries as feed_id.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("widgetTarget", "11").commit();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int widget = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
		View shown = shadowOf(manager).getViewFor(widget);
		assertEquals("No Blogs Loaded", ((TextView) shown.findViewById(R.id.BlogTitle)).getText().toString());
		assertEquals(R.drawable.widget_bg_red, background(shown));
		// The style changes only in preferences here; the black background is expected only after
		// the update redraws the widget.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("widgetStyle", "B").commit();

		try (LocalServer server = new LocalServer()) {
			server.serve("feeds.feedburner.com", "/arseblognews", Steps.rss("News two", "News one"));
			UpdateService service = TestHost.bindUpdateService();
			service.updateArticles(new Feed(-1, "N"), false);
			// Polls inside the try so the local server still answers while the update fetches;
			// waitFor fails after ten seconds.
			Steps.waitFor(() -> !UpdateService.isUpdating());
		}
		shown = shadowOf(manager).getViewFor(widget);
		// Steps.rss puts its first title first with the latest date, so News two is the newest.
		assertEquals("News two", ((TextView) shown.findViewById(R.id.BlogTitle)).getText().toString());
		assertEquals(R.drawable.widget_bg_black, background(shown));

		// a tap: the app opens at the widget's feed
		shown.findViewById(R.id.BlogFrame).performClick();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(Launcher.class.getName(), tap.getComponent().getClassName());
		MainMenu menu = Steps.start(tap);
		Intent list = shadowOf(menu).getNextStartedActivity();
		assertEquals(BlogList.class.getName(), list.getComponent().getClassName());
		assertEquals(11, list.getIntExtra("feed_id", 0));
		assertTrue(list.getBooleanExtra("auto_load_first", false));
	}
}

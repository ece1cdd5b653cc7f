/*
 * A Robolectric test that drives the article pager, opened from a feed list, through day/night,
 * font size, paging and the options menu, against a local server that serves a five-item feed. The
 * helpers read the private visibleWebView field and the data last loaded into it, and pick an
 * options item by its title string, returning the activity that item started. The test checks read
 * flags, the scripts sent to the page, the data and extras of the view, share and comment intents,
 * and the rate prompt and word filter on the newest article.
 */
package com.caldalia.arseblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ArticleViewTest {

	static WebView shownPage(ArticleView v) {
		// The field is reached by reflection, so renaming visibleWebView in ArticleView breaks
		// this at run time, not at compile time.
		return ReflectionHelpers.getField(v, "visibleWebView");
	}

	static String html(ArticleView v) {
		return shadowOf(shownPage(v)).getLastLoadDataWithBaseURL().data;
	}

	static Intent option(ArticleView v, int title) {
		Menu menu = new RoboMenu(v);
		v.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Each item whose title matches is selected. getNextStartedActivity then returns the
			// first queued start, or null if none.
			if (menu.getItem(i).getTitle().equals(v.getString(title))) v.onOptionsItemSelected(menu.getItem(i));
		}
		return shadowOf(v).getNextStartedActivity();
	}

	/** Opened from a list row and from the blog button's long press. */
	@Test
	public void articleViewShowsPagesMarksReadAndActs() throws Exception {
		Feeds.start(false);
		Feeds.prefs().edit().putBoolean("swearWordFilter", true).commit();
		try (LocalServer server = new LocalServer()) {
			server.serve("feeds.feedburner.com", "/arseblog", Feeds.rss(
					Feeds.item("Derby", "http://blog.example/?p=4", Feeds.date(17, 9), "<p>What a SHIT game</p>", ""),
					Feeds.item("Cup", "http://blog.example/?p=3", Feeds.date(16, 9), "<p>cup</p>", ""),
					Feeds.item("League", "http://blog.example/?p=2", Feeds.date(15, 9), "<p>league</p>", ""),
					Feeds.item("Friendly", "http://blog.example/?p=1", Feeds.date(14, 9), "<p>friendly</p>", ""),
					Feeds.item("Old", "http://blog.example/?p=0", Feeds.date(13, 9), "<p>old</p>", "")));
			server.serve("feeds.feedburner.com", "/arseblognews", Feeds.rss());
			MainMenu m = MainMenuTest.open();
			Feeds.refresh(() -> m.findViewById(R.id.ImageRefreshIcon).performClick());
			BlogList list = FeedListTest.openList(m, () -> MainMenuTest.button(m, 0).performClick());
			ListView rows = FeedListTest.list(list);
			// Row 1 is Cup, the second newest item, because the list shows the newest first.
			rows.performItemClick(rows.getChildAt(1), 1, 1);
			ArticleView v = Feeds.show(ArticleView.class, shadowOf(list).getNextStartedActivity());
			assertTrue(html(v).contains("<h2 class=\"arttitle\" id=\"title\">Cup</h2>"));
			// The stored indices follow the same newest-first order: 0 is Derby, 1 is Cup and 2 is
			// League.
			assertEquals(0, FeedListTest.stored(1).get(1).unread);
			// the pages made beside it stay unread until they are shown
			assertEquals(1, FeedListTest.stored(1).get(0).unread);
			assertEquals(1, FeedListTest.stored(1).get(2).unread);

			v.findViewById(R.id.ImageDayNight).performClick();
			assertEquals("javascript:setActiveStyleSheet('dark');", shadowOf(shownPage(v)).getLastLoadedUrl());
			// Five presses cycle the size from M through L, XL, 2XL and S and back to M, so the
			// last script call carries M's value.
			String[] sizes = {"L", "XL", "2XL", "S", "M"};
			for (String size : sizes) {
				v.findViewById(R.id.ImageTextResize).performClick();
				assertEquals(size, Feeds.prefs().getString("fontSize", null));
			}
			assertEquals("javascript:setFontSize('0.85');", shadowOf(shownPage(v)).getLastLoadedUrl());

			// page on to the third article: the options act on it
			((ViewPager) v.findViewById(R.id.vpViewPager)).setCurrentItem(2);
			// The page change is allowed to settle before the new page and its read flag are
			// checked.
			Feeds.idle();
			assertTrue(html(v).contains("league"));
			assertEquals(0, FeedListTest.stored(1).get(2).unread);
			assertEquals("http://blog.example/?p=2", option(v, R.string.view_on_web).getDataString());
			Intent share = option(v, R.string.shareblog).getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("Arseblog: League", share.getStringExtra(Intent.EXTRA_SUBJECT));
			Intent comments = option(v, R.string.ic_menu_start_conversation);
			assertEquals(CommentList.class.getName(), comments.getComponent().getClassName());
			// The comment feed id is the article id plus 1000000.
			assertEquals(FeedListTest.stored(1).get(2).articleId + 1000000, comments.getIntExtra("feed_id", 0));
			assertFalse(comments.getBooleanExtra("commentingOnMostRecentBlog", true));

			// the 30th run asks for a rating; the blog button's long press opens the newest article
			v.getSharedPreferences("rateme", 0).edit().putLong("rateme.runs", 30).commit();
			MainMenu m2 = MainMenuTest.open();
			MainMenuTest.button(m2, 0).performLongClick();
			ArticleView newest = Feeds.show(ArticleView.class, shadowOf(m2).getNextStartedActivity());
			assertEquals(v.getString(R.string.rate_me), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			// The word filter turned on at the start masks the word in the newest article's page.
			assertTrue(html(newest).contains("What a **** game"));
		}
	}
}

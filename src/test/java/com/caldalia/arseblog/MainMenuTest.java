/*
 * Opens the main menu through the Feeds helpers. The first test covers the first-start dialogs,
 * the one-announcement rule, the summary placeholders of an empty database and the highlight of a
 * button whose feed has unread items. The second serves blog and news feeds from a LocalServer,
 * presses the refresh icon and checks that UpdateService fetches both and tells every registered
 * client. It then follows the results into the summary, where the top slot takes the newest
 * article of either feed and shows its date block only for the blog. A failing news feed ends in a
 * connection-error toast.
 */
package com.caldalia.arseblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	static MainMenu open() {
		return Feeds.show(MainMenu.class, null);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Reads only the first table row. Index 0 is the blog button and 1 the news button, as the
	 * highlight assertions show.
	 */
	static ImageView button(MainMenu m, int index) {
		ViewGroup table = (ViewGroup) m.menu.findViewById(R.id.TableLayout01);
		ViewGroup row = (ViewGroup) table.getChildAt(0);
		return (ImageView) row.getChildAt(index);
	}

	/** First start: change log, EULA, one announcement, placeholders, highlighted unread feed. */
	@Test
	public void firstStartShowsDialogsAnnouncementAndPlaceholders() throws Exception {
		Feeds.start(false);
		Context app = RuntimeEnvironment.getApplication();
		MainMenu m = open();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// On first start exactly two dialogs are shown, the change log before the EULA.
		assertEquals(2, dialogs.size());
		assertEquals(app.getString(R.string.changelog), shadowOf(dialogs.get(0)).getTitle());
		assertEquals(app.getString(R.string.eula), shadowOf(dialogs.get(1)).getTitle());
		((AlertDialog) dialogs.get(1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((AlertDialog) dialogs.get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs pending work, so the EULA acceptance is stored before it is read.
		Feeds.idle();
		assertTrue(app.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));
		// one announcement only: push (not enabled) is the one shown
		assertTrue(Feeds.prefs().getBoolean("announce_push", false));
		assertFalse(Feeds.prefs().getBoolean("announce_menu_swipe", false));
		assertFalse(Feeds.prefs().getBoolean("announce_title_touch", false));
		// empty database: the placeholders
		assertEquals("refresh to see content", text(m.summary, R.id.titleTop));
		assertEquals("refresh to see content", text(m.summary.findViewById(R.id.itemLeft), R.id.titleLeft));
		assertEquals("refresh to see content", text(m.summary.findViewById(R.id.itemRight), R.id.titleLeft));
		// With nothing stored, no button carries a highlight drawable.
		assertNull(button(m, 1).getDrawable());

		// an unread news item highlights the news button (second), not the blog button
		Article a = new Article();
		// Feed 11 is the news feed and 1 the blog, the same ids that getUnreadCount uses below.
		a.feedId = 11;
		a.title = "News";
		a.url = new java.net.URL("http://feeds.feedburner.com/n1");
		a.pubDate = Feeds.date(14, 10);
		// The sort key is built from the publication date in YYYYMMDDHHMMSS form.
		a.sortidx = Article.getYYYYMMDDHHMMSS(a.pubDate);
		RSSDB.getInstance(app).insertorUpdateArticle(a);
		m = open();
		// Opening the menu again adds no dialog; the total stays at the two from the first start.
		assertEquals(0, ShadowDialog.getShownDialogs().size() - 2);
		assertNull(button(m, 0).getDrawable());
		assertNotNull(button(m, 1).getDrawable());
		// With highlightMenu off, the next open shows the news button without a highlight, even
		// though the item is still unread.
		Feeds.prefs().edit().putBoolean("highlightMenu", false).commit();
		assertNull(button(open(), 1).getDrawable());
	}

	/** The summary's refresh icon updates blog and news through UpdateService. */
	@Test
	public void refreshIconUpdatesBlogAndNewsIntoSummary() throws Exception {
		Feeds.start(false);
		try (LocalServer server = new LocalServer()) {
			server.serve("feeds.feedburner.com", "/arseblog", Feeds.rss(
					Feeds.item("Blog new", "http://blog.example/?p=2", Feeds.date(16, 9), "<p>b2</p>", ""),
					Feeds.item("Blog old", "http://blog.example/?p=1", Feeds.date(14, 9), "<p>b1</p>", "")));
			server.serve("feeds.feedburner.com", "/arseblognews", Feeds.rss(
					Feeds.item("News new", "http://arseblog.news/2", Feeds.date(15, 9), "<p>n2</p>", ""),
					Feeds.item("News old", "http://arseblog.news/1", Feeds.date(13, 9), "<p>n1</p>", "")));
			MainMenu m = open();
			View refresh = m.findViewById(R.id.ImageRefreshIcon);
			// another client of the service hears the replies too
			List<Integer> heard = new ArrayList<>();
			// A second client registers with the service through a Messenger on the main looper.
			// heard collects the codes of every reply it is sent.
			Message register = Message.obtain(null, UpdateService.MSG_REGISTER_CLIENT);
			register.replyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> heard.add(msg.what)));
			new Messenger(TestHost.bindUpdateService().onBind(null)).send(register);
			// Feeds.refresh runs the click and waits for the update to end. The progress bar is
			// checked inside, while the update is still running.
			Feeds.refresh(() -> {
				refresh.performClick();
				assertEquals(View.VISIBLE, m.findViewById(R.id.barProgress).getVisibility());
			});
			assertEquals(1, server.requestsTo("feeds.feedburner.com", "/arseblog").size());
			assertEquals(1, server.requestsTo("feeds.feedburner.com", "/arseblognews").size());
			assertTrue(heard.contains(UpdateService.MSG_REFRESH_COMPLETE));
			// Both items of each feed are stored as unread: 2 for the blog (1) and 2 for the news
			// (11).
			assertEquals(2, RSSDB.getInstance(m).getUnreadCount(1));
			assertEquals(2, RSSDB.getInstance(m).getUnreadCount(11));
			assertEquals(View.GONE, m.findViewById(R.id.barProgress).getVisibility());
			assertEquals("Blog new", text(m.summary, R.id.titleTop));
			assertEquals("Blog old", text(m.summary.findViewById(R.id.itemLeft), R.id.titleLeft));
			assertEquals("News new", text(m.summary.findViewById(R.id.itemRight), R.id.titleLeft));

			// the top slot's date block follows the article shown there: hidden for news, shown again for the blog
			server.serve("feeds.feedburner.com", "/arseblognews", Feeds.rss(
					Feeds.item("News newer", "http://arseblog.news/3", Feeds.date(17, 9), "<p>n3</p>", ""),
					Feeds.item("News new", "http://arseblog.news/2", Feeds.date(15, 9), "<p>n2</p>", "")));
			Feeds.refresh(refresh::performClick);
			assertEquals("News newer", text(m.summary, R.id.titleTop));
			// News newer, dated the 17th, is now the newest article overall and takes the top
			// slot, where its date block is hidden.
			assertEquals(View.GONE, m.summary.findViewById(R.id.itemTop).findViewById(R.id.calContainer).getVisibility());
			server.serve("feeds.feedburner.com", "/arseblog", Feeds.rss(
					Feeds.item("Blog newest", "http://blog.example/?p=3", Feeds.date(18, 9), "<p>b3</p>", ""),
					Feeds.item("Blog new", "http://blog.example/?p=2", Feeds.date(16, 9), "<p>b2</p>", "")));
			Feeds.refresh(refresh::performClick);
			assertEquals("Blog newest", text(m.summary, R.id.titleTop));
			assertEquals(View.VISIBLE, m.summary.findViewById(R.id.itemTop).findViewById(R.id.calContainer).getVisibility());
			// The date block shows the day of month of Blog newest, 18.
			assertEquals("18", text(m.summary.findViewById(R.id.itemTop), R.id.calDay));

			// the news feed fails: its error is shown
			server.serve("feeds.feedburner.com", "/arseblognews", "").status = 500;
			Feeds.refresh(refresh::performClick);
			assertEquals("connection error", ShadowToast.getTextOfLatestToast());
		}
	}
}

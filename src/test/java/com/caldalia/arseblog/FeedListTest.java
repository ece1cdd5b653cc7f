/*
 * Checks the article lists opened from the main menu against a local feed server. It covers feed
 * 11's refresh with image caching, its row menu and delete, the row layout each other feed kind
 * uses, MP3 caching for feed 4, and the list that fetches two timelines under one count. Helpers
 * open the list activity the menu started through Feeds.show, read rows through their child views,
 * and pick row-menu items by label. Each test starts with Feeds.start, whose flag decides whether
 * media caching to SD card is on: feed 4 is refused with false and accepted after true.
 */
package com.caldalia.arseblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Feeds.FdImageDecoder.class)
public class FeedListTest {

	/**
	 * Encodes a blank RGB image of the given size as JPEG. It is called twice with 600 x 300, once
	 * to serve the image and once to compare the cached file's length.
	 */
	static byte[] jpeg(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** Opens the list that a main-menu action started. */
	static BlogList openList(MainMenu m, Runnable action) {
		action.run();
		Intent i = shadowOf(m).getNextStartedActivity();
		// TwitterList is chosen when the started component's class name ends in "TwitterList"; any
		// other list opens as BlogList.
		Class<? extends BlogList> c = i.getComponent().getClassName().endsWith("TwitterList") ? TwitterList.class : BlogList.class;
		return Feeds.show(c, i);
	}

	static ListView list(Activity b) {
		return (ListView) b.findViewById(R.id.twitterList);
	}

	static String rowTitle(Activity b, int row) {
		// Reads an on-screen child, so only rows already laid out can be read.
		return ((TextView) list(b).getChildAt(row).findViewById(R.id.BlogTitle)).getText().toString();
	}

	/** Long press on a row, then the item with this label in the menu that opens. */
	static void rowMenu(Activity b, int row, String label) {
		ListView l = list(b);
		l.showContextMenuForChild(l.getChildAt(row));
		Feeds.idle();
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(label)) {
				items.performItemClick(null, i, i);
				Feeds.idle();
				return;
			}
		}
		// No item with the label in the opened menu fails the test.
		throw new AssertionError("no row menu item " + label);
	}

	static List<Article> stored(int feedId) {
		return RSSDB.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getArticles(
				org.robolectric.RuntimeEnvironment.getApplication(), feedId, true, "");
	}

	/** Feed 11: refresh, SD caching, the row menu, delete. */
	@Test
	public void newsListRefreshCachesImagesRowMenuAndDelete() throws Exception {
		Feeds.start(true);
		// maxArticles "2" keeps two of the three items served, so "One" is never listed.
		Feeds.prefs().edit().putString("maxArticles", "2").commit();
		try (LocalServer server = new LocalServer()) {
			server.serve("feeds.feedburner.com", "/arseblognews", Feeds.rss(
					Feeds.item("Three", "http://arseblog.news/3", Feeds.date(16, 9),
							"<p><img class=\"x\" src=\"http://img.example/a.jpg\" width=\"600\">Text</p>", "<category>Arsenal</category>"),
					Feeds.item("Two", "http://arseblog.news/2", Feeds.date(15, 9), "<p>two</p>", ""),
					Feeds.item("One", "http://arseblog.news/1", Feeds.date(14, 9), "<p>one</p>", "")));
			server.serve("img.example", "/a.jpg", jpeg(600, 300)).contentType = "image/jpeg";
			MainMenu m = MainMenuTest.open();
			BlogList b = openList(m, () -> MainMenuTest.button(m, 1).performClick());
			TextView none = (TextView) b.findViewById(R.id.NoContent);
			assertEquals(View.VISIBLE, none.getVisibility());
			assertTrue(none.getText().toString().startsWith("No Content Loaded"));

			Feeds.refresh(() -> b.findViewById(R.id.ImageRefresh).performClick());
			assertEquals(View.INVISIBLE, none.getVisibility());
			assertEquals(2, list(b).getAdapter().getCount());
			assertEquals("Three", rowTitle(b, 0));
			List<Article> rows = stored(11);
			Article top = rows.get(0);
			assertEquals("Arsenal", top.category);
			assertTrue(top.primaryImage > 0);
			// The <img> with its class and width is rewritten to a plain tag whose src is the
			// cached image's content URI.
			assertTrue(top.article, top.article.contains("<img src=\"" + ImageProvider.getImageURI(top.primaryImage) + "\">"));
			assertEquals(1, server.requestsTo("img.example", "/a.jpg").size());
			File image = new File(ImageProvider.getImageFilePath(b, top.primaryImage));
			// The cached file is the served JPEG byte for byte in length, and only one download
			// was made.
			assertEquals(jpeg(600, 300).length, image.length());
			BufferedImage thumb = ImageIO.read(new File(ImageProvider.getThumbFilePath(b, top.articleId)));
			assertEquals(300, thumb.getWidth());
			// The 600 x 300 image gives a 300 x 150 thumbnail, keeping its 2:1 shape.
			assertEquals(150, thumb.getHeight());
			assertTrue(top.thumbExists);
			// the big first row shows the cached image
			Object uri = ReflectionHelpers.getField(list(b).getChildAt(0).findViewById(R.id.BlogImage), "mUri");
			assertEquals(ImageProvider.getImageURI(top.primaryImage), String.valueOf(uri));

			rowMenu(b, 1, b.getString(R.string.keep));
			assertEquals(1, stored(11).get(1).keep);
			rowMenu(b, 0, b.getString(R.string.mark_read));
			assertEquals(0, stored(11).get(0).unread);
			rowMenu(b, 1, "Mark All Read");
			assertEquals(0, RSSDB.getInstance(b).getUnreadCount(11));
			// Marking newer unread from row 1 covers row 1 and the row above it, so both rows are
			// unread again.
			rowMenu(b, 1, "Mark Newer Unread");
			assertEquals(2, RSSDB.getInstance(b).getUnreadCount(11));
			rowMenu(b, 1, "Mark Older Read");
			// Marking older read from row 1 includes row 1 itself but leaves row 0 unread.
			assertEquals(1, stored(11).get(0).unread);
			assertEquals(0, stored(11).get(1).unread);
			rowMenu(b, 1, b.getString(R.string.mark_unread));
			assertEquals(1, stored(11).get(1).unread);

			// delete asks first; the kept row survives, then unkept it goes
			delete(b);
			assertEquals(1, list(b).getAdapter().getCount());
			assertEquals("Two", rowTitle(b, 0));
			rowMenu(b, 0, b.getString(R.string.unkeep));
			delete(b);
			assertEquals(0, list(b).getAdapter().getCount());
			assertEquals(View.VISIBLE, none.getVisibility());
		}
	}

	static void delete(BlogList b) throws Exception {
		Menu menu = new RoboMenu(b);
		b.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// The delete option is found by its title in a freshly built options menu, then
			// selected.
			if (menu.getItem(i).getTitle().equals(b.getString(R.string.delete))) b.onOptionsItemSelected(menu.getItem(i));
		}
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait ends on the "content cleared" toast. Resetting it afterwards stops the next
		// delete's wait from ending early on this stale toast.
		Feeds.waitFor(() -> "content cleared".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** The other row kinds, and feed 4 (refused without SD caching, its MP3 cached with it). */
	@Test
	public void eachFeedKindListsItsRowsAndArsecastCachesItsMp3() throws Exception {
		Feeds.start(false);
		try (LocalServer server = new LocalServer()) {
			// Feed id, host and path for each of the four kinds. summaryOrContent gives, at the
			// same index, the view id that kind's first row must contain.
			String[][] feeds = {{"3", "anr.arseblog.com", "/feed/"}, {"5", "arseblog.com", "/category/Columnists/feed/"},
					{"1", "feeds.feedburner.com", "/arseblog"}, {"13", "feeds.feedburner.com", "/arsetumblr"}};
			int[] summaryOrContent = {R.id.BlogSummary, R.id.Background, R.id.BlogMonth, R.id.BlogContent};
			MainMenu m = MainMenuTest.open();
			// what the platform tells of the lists: Started, Resumed, Paused, sTopped
			StringBuilder seen = new StringBuilder();
			// Records S, R, P and T for list screens only, so the main menu's own lifecycle is
			// left out.
			m.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				void see(Activity a, char c) { if (a instanceof BlogList) seen.append(c); }
				public void onActivityCreated(Activity a, Bundle b) {}
				public void onActivityStarted(Activity a) { see(a, 'S'); }
				public void onActivityResumed(Activity a) { see(a, 'R'); }
				public void onActivityPaused(Activity a) { see(a, 'P'); }
				public void onActivityStopped(Activity a) { see(a, 'T'); }
				public void onActivitySaveInstanceState(Activity a, Bundle b) {}
				public void onActivityDestroyed(Activity a) {}
			});
			for (int f = 0; f < feeds.length; f++) {
				int feedId = Integer.parseInt(feeds[f][0]);
				server.serve(feeds[f][1], feeds[f][2], Feeds.rss(
						Feeds.item("Item of " + feedId, "http://" + feeds[f][1] + "/a" + feedId, Feeds.date(15, 9), "<p>body</p>", "")));
				// Each list is opened from the same main menu. The list opened earlier stays
				// behind and is paused, not stopped.
				BlogList b = openList(m, () -> m.launchBlog(feedId));
				Feeds.refresh(() -> b.findViewById(R.id.ImageRefresh).performClick());
				assertEquals("Item of " + feedId, rowTitle(b, 0));
				assertNotNull(list(b).getChildAt(0).findViewById(summaryOrContent[f]));
			}
			// each list opened shows, and pauses as the next one comes
			assertEquals("SRPSRPSRPSR", seen.toString());

			m.launchBlog(4);
			assertEquals("Can't use arsecasts unless you are caching media to SD card", ShadowToast.getTextOfLatestToast());
			// The refusal leaves no activity started.
			assertNull(shadowOf(m).getNextStartedActivity());

			// Starts over with SD caching on, so feed 4 can open.
			Feeds.start(true);
			String cast = "<itunes:summary>Talk</itunes:summary><itunes:duration>1:02:03</itunes:duration>"
					+ "<enclosure url=\"http://img.example/ep2.mp3\" type=\"audio/mpeg\"/>";
			server.serve("arseblog.com", "/podcasts/newfeed2.xml", Feeds.rss(
					Feeds.item("Ep 2", "http://arseblog.com/ep2", Feeds.date(16, 9), "", cast),
					Feeds.item("Ep 1", "http://arseblog.com/ep1", Feeds.date(15, 9), "", cast.replace("ep2", "ep1"))));
			server.serve("img.example", "/ep2.mp3", "ID3 mp3 bytes").contentType = "audio/mpeg";
			MainMenu m2 = MainMenuTest.open();
			BlogList b = openList(m2, () -> m2.launchBlog(4));
			Feeds.refresh(() -> b.findViewById(R.id.ImageRefresh).performClick());
			// maxArsecasts (1) holds
			assertEquals(1, list(b).getAdapter().getCount());
			Article ep = stored(4).get(0);
			// An episode's URL is its enclosure, not its link.
			assertEquals("http://img.example/ep2.mp3", ep.url.toString());
			// The text is the itunes duration in brackets followed by the summary.
			assertEquals("[1:02:03] Talk", ep.textOnly);
			int mp3 = RSSDB.getInstance(b).getImageId(4, "http://img.example/ep2.mp3");
			// The article links to the cached MP3 file through an "arsecast:/" prefix before its
			// path.
			assertTrue(ep.article, ep.article.contains("<a href=\"arsecast:/" + ImageProvider.getMP3FilePath(b, mp3) + "\">"));
			assertEquals("ID3 mp3 bytes", new String(java.nio.file.Files.readAllBytes(new File(ImageProvider.getMP3FilePath(b, mp3)).toPath())));
			// The episode dropped by the limit is never downloaded.
			assertTrue(server.requestsTo("img.example", "/ep1.mp3").isEmpty());
		}
	}

	static String tweets(String name, int count) {
		// Builds count items whose title and description both read "<name>: tweet n", each with
		// its own link and guid.
		String[] items = new String[count];
		for (int n = 0; n < count; n++)
			items[n] = "<item><title>" + name + ": tweet " + n + "</title><description>" + name + ": tweet " + n + "</description><pubDate>"
					+ Feeds.date(15, 9 + n) + "</pubDate><link>http://twitter.com/" + name + "/" + n + "</link><guid>http://twitter.com/" + name + "/" + n + "</guid></item>";
		return Feeds.rss(items);
	}

	/** The Twitter button opens TwitterList, whose refresh fetches both timelines under one limit. */
	@Test
	public void twitterListFetchesBothTimelines() throws Exception {
		Feeds.start(false);
		Feeds.prefs().edit().putString("maxTweets", "3").commit();
		// The limit is read from preferences, so it must be loaded again after the change.
		ArseblogAppPreferences.loadPreferences(org.robolectric.RuntimeEnvironment.getApplication());
		// One answer serves every request. The query decides the screen name and the number of
		// items: 2 when it names ArseblogNews, 3 otherwise.
		try (LocalServer server = new LocalServer() {
			@Override
			protected Answer answerFor(Request r) {
				Answer a = new Answer();
				boolean news = r.query.contains("ArseblogNews");
				a.body = tweets(news ? "ArseblogNews" : "Arseblog", news ? 2 : 3).getBytes();
				return a;
			}
		}) {
			MainMenu m = MainMenuTest.open();
			BlogList t = openList(m, () -> MainMenuTest.button(m, 3).performClick());
			assertTrue(t instanceof TwitterList);
			Feeds.refresh(() -> t.findViewById(R.id.ImageRefresh).performClick());
			List<LocalServer.Request> asked = server.requestsTo("api.twitter.com", "/1/statuses/user_timeline.rss");
			// Both requests carry the same count=3, and they are sent one screen name after the
			// other.
			assertEquals("screen_name=Arseblog&count=3", asked.get(0).query);
			assertEquals("screen_name=ArseblogNews&count=3", asked.get(1).query);
			// 3 + 2 = 5 rows: each answer is within the count, so all of them are listed.
			assertEquals(5, list(t).getCount());
		}
	}
}

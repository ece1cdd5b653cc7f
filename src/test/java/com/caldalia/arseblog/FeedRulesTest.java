/*
 * Checks the rules under the feed lists, each test starting a new process through Feeds.start:
 * which flags and rows the database keeps and in what order, how the RSS handler parses items and
 * applies the article limit, how dates become sort keys and timestamps, how image and MP3 links
 * are rewritten and the cache moved, and what the menu summary shows with one blog article. The
 * article helper sets each title to its URL, so titles reads a list's order back as last path
 * segments, and parse serves one body at a feed's URL and runs a single update.
 */
package com.caldalia.arseblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the feed lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Title is the URL so titles() can show the order, and sortidx is passed in rather than taken
	 * from the fixed pubDate, so each test sets the order itself.
	 */
	static Article article(int feedId, String url, String sortidx) throws Exception {
		Article a = new Article();
		a.feedId = feedId;
		a.title = url;
		a.url = new URL(url);
		a.pubDate = Feeds.date(14, 9);
		a.sortidx = sortidx;
		return a;
	}

	static String titles(List<Article> list) {
		StringBuilder b = new StringBuilder();
		for (Article a : list) b.append(a.title.substring(a.title.lastIndexOf('/') + 1)).append(' ');
		return b.toString().trim();
	}

	@Test
	public void databaseKeepsFlagsOrdersByNumberAndCountsNotifications() throws Exception {
		Feeds.start(false);
		RSSDB db = RSSDB.getInstance(ctx());
		db.endTransaction(); // none open: nothing happens
		// A new row returns 1; the same feed and URL again returns 0, as the repeated insert below
		// shows.
		assertEquals(1, db.insertorUpdateArticle(article(1, "http://blog.example/a", "20261214090000")));
		assertEquals(1, db.insertorUpdateArticle(article(1, "http://blog.example/b", "20261215090000")));
		// The int articleExists returns is the id the mark calls take.
		int a = db.articleExists(1, "http://blog.example/a");
		db.markArticleRead(1, a);
		db.markArticleKeep(1, a);
		// a new download of the same item keeps the reader's flags
		assertEquals(0, db.insertorUpdateArticle(article(1, "http://blog.example/a", "20261214090000")));
		// Rows come highest sort key first: b's key is a day later than a's, so the order is b a
		// and index 1 is a.
		List<Article> rows = db.getArticles(ctx(), 1, true, "");
		assertEquals("b a", titles(rows));
		assertEquals(0, rows.get(1).unread);
		assertEquals(1, rows.get(1).keep);
		// what the next download misses goes, unless kept
		db.markAllUnused(1);
		// Nothing was downloaded between marking and deleting, so both rows of feed 1 stay marked
		// and only the kept a survives.
		db.DeleteUnused(1);
		assertEquals("a", titles(db.getArticles(ctx(), 1, false, "")));

		// comment ids of different lengths sort as numbers
		for (String id : new String[] {"9", "100", "10"}) db.insertorUpdateArticle(article(1000005, "http://blog.example/" + id, id));
		// Compared as text the descending order would be 9 100 10; compared as numbers it is 100
		// 10 9.
		assertEquals("100 10 9", titles(db.getArticles(ctx(), 1000005, false, "")));
		db.insertorUpdateArticle(article(11, "http://blog.example/n", "20261214090000"));
		assertEquals(1, db.getNotificationUnread()); // the news item; comments don't count, the read one neither
		assertEquals(1, db.getNotificationUnread(11));
		db.acknowledgeAllArticles();
		assertEquals(0, db.getNotificationUnread());
		// Acknowledging clears the notification count but leaves the item unread in feed 11.
		assertEquals(1, db.getUnreadCount(11));
	}

	/**
	 * Serves the body at the host and path of the feed's configured URL so the handler's download
	 * reaches the local server, reloads preferences so a limit the test just committed is read,
	 * ignores progress callbacks and returns the count updateArticles reports; the server closes
	 * once the update returns.
	 */
	static int parse(int feedId, String body) throws Exception {
		try (LocalServer server = new LocalServer()) {
			URL u = new URL(AppInfo.url[feedId]);
			server.serve(u.getHost(), u.getPath(), body);
			Feed f = new Feed(feedId, AppInfo.title[feedId]);
			f.url = u;
			ArseblogAppPreferences.loadPreferences(ctx());
			return RSSHandler.getInstance().updateArticles(ctx(), f, (w, p, a, m) -> { });
		}
	}

	@Test
	public void handlerParsesNewsCategoriesTextTitlesAndLimit() throws Exception {
		Feeds.start(false);
		Feeds.prefs().edit().putString("maxArticles", "2").commit();
		// guid is optional in RSS
		assertEquals(1, parse(1, Feeds.rss("<item><title>No guid</title><link>http://blog.example/n</link><pubDate>"
				+ Feeds.date(16, 9) + "</pubDate><description>text</description></item>")));
		String cats = "<category>Arsenal</category><category>transfers</category>";
		// Three items newest first under a limit of two: items 3 and 2 are stored and 2 is
		// returned.
		assertEquals(2, parse(11, Feeds.rss(
				Feeds.item("Deal &lt;b&gt;done&lt;/b&gt; &amp; more", "http://arseblog.news/3", Feeds.date(16, 9), "<p>Signed <i>today</i></p>", cats),
				Feeds.item("Two", "http://arseblog.news/2", Feeds.date(15, 9), "<p>two</p>", ""),
				Feeds.item("One", "http://arseblog.news/1", Feeds.date(14, 9), "<p>one</p>", ""))));
		// A null result means the update succeeded; the broken body below sets it to an error
		// text.
		assertNull(RSSHandler.getInstance().result);
		List<Article> rows = FeedListTest.stored(11);
		assertEquals(2, rows.size());
		// The title's entities are decoded and the tags they form removed, the first of two
		// categories is kept, and textOnly is the content with its tags stripped.
		assertEquals("Deal done & more", rows.get(0).title);
		assertEquals("Arsenal", rows.get(0).category);
		assertEquals("Signed today", rows.get(0).textOnly);

		// a broken feed reports its error and keeps what was stored
		parse(11, "<rss><channel><item><title>cut");
		assertEquals("feed error", RSSHandler.getInstance().result);
		// The body stopped mid item, yet the two rows from the earlier update are still there.
		assertEquals(2, FeedListTest.stored(11).size());
	}

	@Test
	public void datesConvertForSortingAndDisplay() {
		// An RSS pubDate becomes a yyyyMMddHHmmss key; text that doesn't parse gives the epoch's
		// key instead of throwing.
		assertEquals("20261214100000", Article.getYYYYMMDDHHMMSS("Mon, 14 Dec 2026 10:00:00 +0000"));
		// sort keys are London time: summer time is an hour on
		assertEquals("20260615110000", Article.getYYYYMMDDHHMMSS("Mon, 15 Jun 2026 10:00:00 +0000"));
		assertEquals("19700101000000", Article.getYYYYMMDDHHMMSS("yesterday"));
		// The blog's "HH.MM | Mon D, YYYY" form becomes the same RSS style string, which
		// getTimestampFromTwitter reads to epoch milliseconds; null gives the epoch string and
		// unreadable text gives 0.
		assertEquals(1302905700000L, Article.getTimestampFromTwitter(Article.arseblogDateToTwitter("23.15 | Apr 15, 2011")));
		assertEquals("Mon, 01 Jan 1970 00:00:00 +0000", Article.arseblogDateToTwitter(null));
		assertEquals(0, Article.getTimestampFromTwitter("not a date"));
	}

	@Test
	public void cacherRewritesEachRemoteImageSource() throws Exception {
		// The card is mounted and caching goes to it, which the cache move at the end needs.
		Feeds.start(true);
		ImageCacher cacher = new ImageCacher(ctx());
		Article a = article(1, "http://blog.example/p", "1");
		a.article = "<p><img class=\"big\" src=\"http://img.example/a.jpg\" width=\"9\"> and <img src=\"file:///android_asset/x.png\"></p>"
				+ "<p>then <img src=\"http://img.example/b.gif\"> end</p>";
		cacher.analyseImages(a);
		RSSDB db = RSSDB.getInstance(ctx());
		int first = db.getImageId(1, "http://img.example/a.jpg");
		int second = db.getImageId(1, "http://img.example/b.gif");
		assertEquals(first, a.primaryImage);
		// Each remote src becomes the provider URI for its id and the other attributes of that tag
		// are dropped, while the asset tag is left as written.
		assertEquals("<p><img src=\"" + ImageProvider.getImageURI(first) + "\"> and <img src=\"file:///android_asset/x.png\"></p>"
				+ "<p>then <img src=\"" + ImageProvider.getImageURI(second) + "\"> end</p>", a.article);
		// Only the two remote images are queued for download.
		assertEquals(2, db.getPreCacheImages(1).size());
		// a known image keeps its id
		Article again = article(1, "http://blog.example/q", "2");
		again.article = "<img src=\"http://img.example/b.gif\">";
		cacher.analyseImages(again);
		// A URL already seen keeps its id, so no second row is made.
		assertEquals(second, again.primaryImage);

		// an ordinary link before the MP3's keeps its text
		Article cast = article(4, "http://arseblog.com/ep", "3");
		cast.article = "<p><a href=\"http://arseblog.com/\">site</a> talk <a href=\"http://img.example/ep.mp3\">listen</a></p>";
		// Only the link ending in .mp3 is rewritten, to arsecast:/ followed by the local file path
		// for its id.
		cacher.analyseMP3s(cast);
		String mp3 = ImageProvider.getMP3FilePath(ctx(), db.getImageId(4, "http://img.example/ep.mp3"));
		assertEquals("<p><a href=\"http://arseblog.com/\">site</a> talk <a href=\"arsecast:/" + mp3 + "\">listen</a></p>", cast.article);

		// moving the cache off the card: a file whose copy can't be written stays where it was
		File moved = new File(ImageProvider.getImageFilePath(ctx(), first));
		File kept = new File(ImageProvider.getImageFilePath(ctx(), second));
		Files.write(moved.toPath(), "a".getBytes());
		Files.write(kept.toPath(), "b".getBytes());
		// A directory under the target's name means kept's copy can't be written there.
		new File(ImageProvider.getCacheDir(ctx(), false), kept.getName()).mkdirs();
		ImageCacher.moveAllCacheImages(ctx(), true);
		// The copy holds the source's bytes, and the source is gone from the card.
		assertEquals("a", new String(Files.readAllBytes(new File(ImageProvider.getCacheDir(ctx(), false), moved.getName()).toPath())));
		assertFalse(moved.exists());
		assertTrue(kept.exists());
	}

	@Test
	public void summaryWithOneBlogArticleFillsTheOtherSlot() throws Exception {
		Feeds.start(false);
		// Sort key made from the same date as the pubDate set next, so both agree.
		Article a = article(1, "http://blog.example/only", Article.getYYYYMMDDHHMMSS(Feeds.date(16, 9)));
		a.pubDate = Feeds.date(16, 9);
		RSSDB.getInstance(ctx()).insertorUpdateArticle(a);
		MainMenu m = MainMenuTest.open();
		// The top slot shows the only article, whose title is its URL; the left slot, with no
		// second article, asks for a refresh.
		assertEquals("http://blog.example/only", MainMenuTest.text(m.summary, R.id.titleTop));
		assertEquals("refresh to see content", ((TextView) m.summary.findViewById(R.id.itemLeft).findViewById(R.id.titleLeft)).getText().toString());
	}
}

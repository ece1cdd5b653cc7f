/*
 * Drives the comment screen CommentList end to end against a local HTTP server. Comments are
 * fetched as JSON through UpdateService, stored in RSSDB under the article id plus 1000000, and
 * shown newest first. Posts go to one of two form endpoints, and a post is sent before the refresh
 * that follows it. Static helpers store articles and comments as the download code would, open
 * screens one at a time through the shared `shown` controller, and idle the main looper until the
 * service is no longer updating. Each test begins with start() so no database or service binding
 * carries over from an earlier test, and close() pauses whatever screen is left.
 */
package com.caldalia.arseblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentListTest {
	/**
	 * Host and path of the comments JSON. The article's comment URL points here, and its b=
	 * parameter reappears in the request query.
	 */
	static final String PORTAL = "portal.blog.example", JSON = "/index.php/restapi/arses.json";
	/**
	 * Paths of the two comment forms; posts go to other hosts than PORTAL.
	 */
	static final String BLOG_POST = "/index.php/arses/new", WP_POST = "/wp-comments-post.php";

	/**
	 * Polls every 20 ms for up to 10 s, idling the main looper each round so that callbacks posted
	 * from the service thread run. It fails with "timed out" once the deadline passes. The
	 * condition is checked before each idle, so a condition already true costs only the final
	 * idle. That final idle flushes whatever the last step posted.
	 */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A click that starts an UpdateService run, then the wait until the screen has its answer. */
	static void refreshBy(View v) throws InterruptedException {
		v.performClick();
		// Idling once before polling lets the work posted by the click start the service.
		// Otherwise isUpdating could still be false and the wait would return before the run
		// began.
		shadowOf(Looper.getMainLooper()).idle();
		idleUntil(() -> !UpdateService.isUpdating());
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** An article of a feed as the feed download stores it; returns its id. */
	static int storeArticle(int feedId, String url, String sortidx, String commentUrl) throws Exception {
		Article a = new Article();
		// blank() sets the other fields first, so only the fields the tests depend on are filled
		// here.
		a.blank();
		a.feedId = feedId;
		a.url = new URL(url);
		// The URL doubles as the title, so rows of different articles can be told apart.
		a.title = url;
		a.pubDate = "Thu, 17 Dec 2026 20:00:00 +0000";
		a.article = a.textOnly = "<p>text</p>";
		a.commentURL = commentUrl;
		// A larger sortidx sorts first: the ...17200000 article comes before the ...16200000 one
		// and is the newest.
		a.sortidx = sortidx;
		RSSDB.getInstance(app()).insertorUpdateArticle(a);
		// The id comes from looking the article up again by feed and URL after the insert.
		return RSSDB.getInstance(app()).articleExists(feedId, url);
	}

	/**
	 * Fields are pasted in without escaping, so test values must not contain quotes or
	 * backslashes. The reply fields are always null.
	 */
	static String comment(int id, String user, String print, String text) {
		return "{\"id\":" + id + ",\"datetime\":\"2026-12-17 20:00:00\",\"username\":\"" + user + "\",\"arseprint\":\""
				+ print + "\",\"replyusername\":null,\"replytext\":null,\"text\":\"" + text + "\"}";
	}

	/**
	 * commentCount is the number of entries passed, but commentMaxId is given apart from them.
	 * This lets comments(9) report a highest id with no entries, as a refresh that finds nothing
	 * new does.
	 */
	static String comments(int maxId, String... c) {
		return "{\"commentCount\":" + c.length + ",\"commentMaxId\":" + maxId + ",\"arses\":[" + String.join(",", c) + "]}";
	}

	static ActivityController<CommentList> shown;

	/** A new process: no RSSDB and no UpdateService clients left from an earlier test. */
	static void start() throws Exception {
		TestHost.newProcess();
		TestHost.bindUpdateService();
	}

	/** The comment screen opened by the intent; the screen shown before goes to the back. */
	static CommentList open(Intent i) {
		// Pausing the screen shown before stands in for it going behind the new one, so at most
		// one screen is resumed.
		if (shown != null)
			shown.pause();
		shown = Robolectric.buildActivity(CommentList.class, i).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return shown.get();
	}

	/** The comment screen as ArticleView opens it for the article. */
	static CommentList open(int articleId, String url, boolean newest) {
		// The comment feed id is the article id plus 1000000, for example article 3 becomes
		// 1000003. `newest` sets commentingOnMostRecentBlog, which decides whether a new blog from
		// the site owner prompts.
		return open(new Intent(app(), CommentList.class).putExtra("feed_id", articleId + 1000000)
				.putExtra("title", "Comments Feed").putExtra("url", url).putExtra("commentingOnMostRecentBlog", newest));
	}

	@After
	public void close() {
		// A screen that has already finished is not paused again.
		if (shown != null && !shown.get().isFinishing())
			shown.pause();
		shown = null;
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View row(CommentList list, int pos) {
		ListView rows = list.findViewById(R.id.twitterList);
		// The row is built fresh from the adapter, so positions below the visible part of the list
		// can be read too.
		return rows.getAdapter().getView(pos, null, rows);
	}

	static String author(CommentList list, int pos) {
		return ((TextView) row(list, pos).findViewById(R.id.commentAuthor)).getText().toString();
	}

	static void prefs(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, value).commit();
	}

	@Test
	public void commentsOpenFromTheArticleLoadNewestFirstAndPostBeforeTheRefresh() throws Exception {
		start();
		int id = storeArticle(1, "http://blog.example/newest", "20261217200000", "http://" + PORTAL + JSON + "?b=42");
		storeArticle(1, "http://blog.example/older", "20261216200000", "http://" + PORTAL + JSON + "?b=41");
		try (LocalServer server = new LocalServer()) {
			server.serve(PORTAL, JSON, comments(7, comment(7, "Bob", "p7", "Second"), comment(5, "Ann", "p5", "First")));
			ArticleView article = Robolectric.buildActivity(ArticleView.class,
					new Intent(app(), ArticleView.class).putExtra("feedid", 1).putExtra("position", 0)).setup().get();
			article.findViewById(R.id.ImageComments).performClick();
			Intent next = shadowOf(article).getNextStartedActivity();
			assertEquals(id + 1000000, next.getIntExtra("feed_id", 0));
			CommentList list = open(next);
			// Before any refresh nothing is stored for this feed, so the empty-list text shows.
			assertEquals(View.VISIBLE, list.findViewById(R.id.NoContent).getVisibility());

			refreshBy(list.findViewById(R.id.ImageRefresh));
			// The first fetch asks from m=0. m then becomes the highest comment id stored (7
			// here), as the later m=7 and m=9 queries show.
			assertEquals("b=42&m=0", server.requestsTo(PORTAL, JSON).get(0).query);
			assertEquals(2, ((ListView) list.findViewById(R.id.twitterList)).getCount());
			assertEquals("Bob", author(list, 0));
			assertEquals("Ann", author(list, 1));
			assertEquals("7", RSSDB.getInstance(app()).getLastCommentIdxFor(id + 1000000));

			// the registered-name answer: reported, the message kept for another try
			server.serve("portal.fanblog.example", BLOG_POST, "f");
			list.findViewById(R.id.ImageCompose).performClick();
			assertEquals(View.VISIBLE, list.commentView.getVisibility());
			list.yourName.setText("Gooner");
			list.yourMessage.setText("Come on ");
			list.yourMessage.setSelection(8);
			list.findViewById(R.id.btnNotes4).performClick();
			// The "f" answer is the refusal for a registered name. The posted message is "Come on
			// " with the quarter note from btnNotes4 inserted at the cursor (position 8). It is
			// sent as the entity &#9833; (9833 = 0x2669) and followed by two empty <b></b> pairs.
			refreshBy(list.btnCommentPost);
			assertEquals("You cannot currently post to a registered name using the application", ShadowToast.getTextOfLatestToast());
			assertEquals("blog_id=42&message_reply_id=&message_from=Gooner&message_text=Come+on+%26%239833%3B%3Cb%3E%3C%2Fb%3E%3Cb%3E%3C%2Fb%3E",
					server.requestsTo("portal.fanblog.example", BLOG_POST).get(0).body);
			// A refused post is followed by no comment fetch, so there is still only the one JSON
			// request.
			assertEquals(1, server.requestsTo(PORTAL, JSON).size());
			list.findViewById(R.id.ImageCompose).performClick();
			assertEquals("Come on \u2669", list.yourMessage.getText().toString());

			// success: the post goes first, then the comments after the last one kept
			server.serve("portal.fanblog.example", BLOG_POST, "t");
			server.serve(PORTAL, JSON, comments(9, comment(9, "Gooner", "p9", "Come on")));
			refreshBy(list.btnCommentPost);
			assertEquals(2, server.requestsTo("portal.fanblog.example", BLOG_POST).size());
			// The post is the second-to-last request, so it went out before the comment fetch that
			// follows it.
			assertEquals(BLOG_POST, server.requests.get(server.requests.size() - 2).path);
			// The second fetch continues after comment 7, and the new comment 9 comes first in a
			// list of 3.
			assertEquals("b=42&m=7", server.requestsTo(PORTAL, JSON).get(1).query);
			assertEquals(3, ((ListView) list.findViewById(R.id.twitterList)).getCount());
			assertEquals("Gooner", author(list, 0));
			list.findViewById(R.id.ImageCompose).performClick();
			// After a successful post the message box is empty when reopened.
			assertEquals("", list.yourMessage.getText().toString());

			// a failed download keeps the position: the next refresh continues after comment 9
			server.serve(PORTAL, JSON, "").status = 500;
			refreshBy(list.findViewById(R.id.ImageRefresh));
			// The 500 answer stores nothing, so the last comment id stays 9.
			assertEquals("9", RSSDB.getInstance(app()).getLastCommentIdxFor(id + 1000000));
			server.serve(PORTAL, JSON, comments(9));
			refreshBy(list.findViewById(R.id.ImageRefresh));
			// Index 3 is the fourth JSON request: the first load, the fetch after the post, the
			// failed fetch, then this one.
			assertEquals("b=42&m=9", server.requestsTo(PORTAL, JSON).get(3).query);
		}
	}

	/** A comment as RSSHandler stores one from the comments JSON. */
	static void storeComment(int feedId, int idx, String author, String print, String text, int unread) throws Exception {
		Article a = new Article();
		a.blank();
		a.feedId = feedId;
		// commentIdx and sortidx are the same number, so rows sort by comment id, highest first.
		a.commentIdx = a.sortidx = "" + idx;
		a.url = new URL("http://blog.example/arses?id=" + idx);
		a.title = "!";
		a.pubDate = "2026-12-17 20:00:00";
		a.author = author;
		// The commenter's print goes in category, which the colour rules and hide/highlight
		// preferences match against.
		a.category = print;
		a.textOnly = text;
		a.inUse = 1;
		a.unread = unread;
		RSSDB.getInstance(app()).insertorUpdateArticle(a, true);
	}

	static int colour(CommentList list, int pos) {
		// Row backgrounds are plain ColorDrawables, so their colour can be compared with the
		// colour resource.
		return ((ColorDrawable) row(list, pos).findViewById(R.id.CommentsBackground).getBackground()).getColor();
	}

	static int res(int colour) {
		return app().getResources().getColor(colour);
	}

	/** A long press on a list row, then a pick from the menu that it shows. */
	static void rowMenu(CommentList list, int pos, String title) {
		ListView rows = list.findViewById(R.id.twitterList);
		// getChildAt counts only the rows on screen, so the list position is offset by the first
		// visible position.
		assertTrue(rows.showContextMenuForChild(rows.getChildAt(pos - rows.getFirstVisiblePosition())));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		int i = 0;
		// Menu items are matched by their text, not by position.
		while (!menu.getListView().getAdapter().getItem(i).toString().equals(title))
			i++;
		shadowOf(menu).clickOnItem(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean prompted() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog still showing counts, so a dialog that was dismissed earlier does not read
		// as a new prompt.
		return d != null && d.isShowing();
	}

	static void toast(String expected) {
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
		// Resetting means the next check sees only toasts raised after this one, or null if there
		// are none.
		ShadowToast.reset();
	}

	@Test
	public void rowsAreColouredByTheRulesAndTheListToolsChangeThem() throws Exception {
		start();
		// Prints pC and pD get highlight colours 1 and 4, "Me" is the user's own name, and pH is
		// hidden.
		prefs("highlightUser1", "pC");
		prefs("highlightUser4", "pD");
		prefs("yourname", "Me");
		prefs("hideUser", "pH");
		int feed = storeArticle(1, "http://blog.example/a", "20261217200000", "http://" + PORTAL + JSON + "?b=1") + 1000000;
		storeComment(feed, 9, "Ann", "pA", "hello", 1);
		storeComment(feed, 8, "Bob", "pB", "hi", 0);
		storeComment(feed, 7, "Cat", "pC", "x", 0);
		storeComment(feed, 6, "Dan", "pD", "x", 0);
		storeComment(feed, 5, "Me", "pC", "x", 0);
		storeComment(feed, 4, "Eve", "pE", "Reply to Me: yes", 0);
		storeComment(feed, 3, "Ed", "b10g5", "x", 0);
		storeComment(feed, 2, "Fay", "pH", "hidden words", 0);
		// The rows sort by id from 9 down to 2, so row i holds the comment stored with id 9 - i.
		CommentList list = open(feed - 1000000, "http://" + PORTAL + JSON + "?b=1", false);
		// Ann is unread; Bob is read. Cat has pC and Dan has pD. "Me" uses pC, but its own colour
		// beats highlight 1. Eve's text begins "Reply to Me:". Ed carries the print b10g5. Fay
		// carries the hidden print.
		int[] expected = { R.color.arsesUnreadBackground, R.color.arsesReadBackground, R.color.arsesHighlightBackground1,
				R.color.arsesHighlightBackground4, R.color.arsesMeBackground, R.color.arsesReplyToMeBackground,
				R.color.arsesBlogsBackground, R.color.arsesBlockedBackground };
		for (int i = 0; i < expected.length; i++)
			assertEquals("row " + i, res(expected[i]), colour(list, i));
		assertEquals("blocked: Fay", author(list, 7));
		// A hidden commenter's row shows the name with a "blocked: " prefix and hides the message.
		assertEquals(View.GONE, row(list, 7).findViewById(R.id.commentMessage).getVisibility());
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("colourCodeComments", false).commit();
		// loadPreferences must be called again for the changed preference to reach the list's
		// colour rules.
		ArseblogAppPreferences.loadPreferences(app());
		assertEquals(res(R.color.arsesReadBackground), colour(list, 2));
		// With colour coding off, the highlighted row falls back to the read colour, but the
		// blocked row stays blocked.
		assertEquals(res(R.color.arsesBlockedBackground), colour(list, 7));
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("colourCodeComments", true).commit();
		ArseblogAppPreferences.loadPreferences(app());

		// the row menu
		rowMenu(list, 0, "Highlight user (colour 2)");
		assertEquals(res(R.color.arsesHighlightBackground2), colour(list, 0));
		rowMenu(list, 0, "Remove highlight 2");
		assertEquals(res(R.color.arsesUnreadBackground), colour(list, 0));
		rowMenu(list, 1, "Hide user");
		assertEquals(res(R.color.arsesBlockedBackground), colour(list, 1));
		// Hiding Bob replaces pH, so Fay's row goes back to her plain name.
		assertEquals("Fay", author(list, 7));
		rowMenu(list, 1, "Unhide user");
		assertEquals(res(R.color.arsesReadBackground), colour(list, 1));
		assertNull(ArseblogAppPreferences.hideUser);

		// search
		ListView rows = list.findViewById(R.id.twitterList);
		list.onSearchRequested();
		assertEquals(View.VISIBLE, list.searchView.getVisibility());
		list.findViewById(R.id.Search).performClick();
		toast("Error: You must specify a search string");
		list.txtSearch.setText("NOBODY");
		list.findViewById(R.id.Search).performClick();
		toast("Error: no match found");
		// When nothing matches, the selection stays where it was, at 0.
		assertEquals(0, rows.getSelectedItemPosition());
		list.txtSearch.setText("BOB");
		list.findViewById(R.id.Search).performClick();
		assertNull(ShadowToast.getTextOfLatestToast());
		// The search ignores case: "BOB" finds Bob at row 1, with no toast.
		assertEquals(1, rows.getSelectedItemPosition());
		list.txtSearch.setText("hello");
		list.findViewById(R.id.Search).performClick();
		// "hello" is only in row 0, above the current selection, so the search wraps to the top
		// and says so.
		toast("Search resumed from top");
		assertEquals(0, rows.getSelectedItemPosition());
		list.onBackPressed();
		assertEquals(View.GONE, list.searchView.getVisibility());

		// the note buttons and the message menu
		list.findViewById(R.id.ImageCompose).performClick();
		list.findViewById(R.id.btnNotes8).performClick();
		list.yourMessage.setSelection(1);
		list.findViewById(R.id.btnNotes16).performClick();
		assertTrue(list.onContextItemSelected(new RoboMenuItem(CommentList.CONTEXT_NOTE_QUARTER)));
		// Each note is inserted at the cursor, which then moves past it. The eighth note goes in
		// first, the sixteenth at position 1, and the quarter note from the context menu after
		// that, giving the three in this order.
		assertEquals("\u266a\u266c\u2669", list.yourMessage.getText().toString());

		// with no comments loaded there is nothing to find
		int other = storeArticle(1, "http://blog.example/b", "20261217190000", "http://" + PORTAL + JSON + "?b=2");
		// A second article with no stored comments.
		CommentList none = open(other, "http://" + PORTAL + JSON + "?b=2", false);
		ShadowToast.reset();
		none.txtSearch.setText("hello");
		none.findViewById(R.id.Search).performClick();
		toast("Error: no match found");
	}

	@Test
	public void newCommentsArePositionedAndANewBlogFromTheSiteOwnerPrompts() throws Exception {
		start();
		int newest = storeArticle(1, "http://blog.example/newest", "20261217200000", "http://" + PORTAL + JSON + "?b=2");
		int older = storeArticle(1, "http://blog.example/older", "20261216200000", "http://" + PORTAL + JSON + "?b=1");
		String[] thirty = new String[30];
		for (int i = 0; i < 30; i++)
			thirty[i] = comment(30 - i, "u", "p", ">>not the owner>>");
		// The site owner's comment uses the print b10g5 and carries the >>...>> wrapped text that
		// the prompt looks for.
		String owner = comment(32, "siteowner", "b10g5", ">>New blog is up>>");
		try (LocalServer server = new LocalServer()) {
			CommentList list = open(newest, "http://" + PORTAL + JSON + "?b=2", true);
			ListView rows = list.findViewById(R.id.twitterList);
			server.serve(PORTAL, JSON, comments(30, thirty));
			refreshBy(list.findViewById(R.id.ImageRefresh));
			assertFalse(prompted());
			// After the first load, the list is scrolled down to its last row (29 of 30).
			assertEquals(29, rows.getLastVisiblePosition());

			server.serve(PORTAL, JSON, comments(33, comment(33, "u", "p", "x"), owner, comment(31, "u", "p", "x")));
			refreshBy(list.findViewById(R.id.ImageRefresh));
			// After three new comments arrive, the list stands at row 2 rather than at the top.
			// The owner's comment among them, on the newest article, raises the prompt.
			assertEquals(2, rows.getFirstVisiblePosition());
			assertTrue(prompted());
			assertEquals("New blog available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

			server.serve(PORTAL, JSON, comments(33));
			refreshBy(list.findViewById(R.id.ImageRefresh));
			// An answer with no new comments raises no prompt and puts the list back at the top.
			assertFalse(prompted());
			assertEquals(0, rows.getFirstVisiblePosition());

			// not the newest article: no prompt
			ActivityController<CommentList> back = shown;
			CommentList other = open(older, "http://" + PORTAL + JSON + "?b=1", false);
			server.serve(PORTAL, JSON, comments(32, owner));
			refreshBy(other.findViewById(R.id.ImageRefresh));
			// On a screen not opened for the newest article, the owner's comment does not prompt.
			assertFalse(prompted());
			shown.pause();
			// The older screen is paused and the first one resumed, so that only one is in front
			// again.
			shown = back.resume();
			shadowOf(Looper.getMainLooper()).idle();

			server.serve(PORTAL, JSON, comments(34, comment(34, "siteowner", "b10g5", ">>Another>>")));
			refreshBy(list.findViewById(R.id.ImageRefresh));
			assertTrue(prompted());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(list.isFinishing());
			// Accepting the prompt finishes the screen with result code 998 and a toast saying the
			// new blog is being refreshed.
			assertEquals(998, shadowOf(list).getResultCode());
			toast("New Blog Detected, Refreshing");
		}
	}

	@Test
	public void postsAreCheckedThenSentAndTheirAnswersReported() throws Exception {
		start();
		int blog = storeArticle(1, "http://blog.example/a", "20261217200000", "http://" + PORTAL + JSON + "?b=42");
		// Here b=77 sits between other parameters, and the second form must still take it as the
		// post id.
		int column = storeArticle(5, "http://blog.example/c", "20261217200000", "http://" + PORTAL + JSON + "?x=1&b=77&y=2");
		// Feeds 3 and 11 have comment URLs of their own, not the PORTAL JSON.
		int anr = storeArticle(3, "http://anr.arseblog.com/a", "20261217200000", "http://anr.arseblog.com/a/feed/");
		int news = storeArticle(11, "http://arseblog.news/a", "20261217200000", "http://arseblog.news/a/feed/");
		try (LocalServer server = new LocalServer()) {
			server.serve(PORTAL, JSON, comments(9, comment(9, "Ann", "pA", "hello")));
			CommentList list = open(blog, "http://" + PORTAL + JSON + "?b=42", true);
			refreshBy(list.findViewById(R.id.ImageRefresh));

			// the blog form needs a name and a message
			list.findViewById(R.id.ImageCompose).performClick();
			list.yourName.setText("Gooner");
			refreshBy(list.btnCommentPost);
			assertEquals("Error: You must specify a name and a message!", ShadowToast.getTextOfLatestToast());
			// With only a name given, the check fails before anything is sent.
			assertTrue(server.requestsTo("portal.fanblog.example", BLOG_POST).isEmpty());

			// Each row is HTTP status, answer body and the start of the expected toast. An empty
			// body, a body other than "t", and a 500 status even with "t" all count as failures.
			Object[][] answers = { { 200, "", "Got no response from Matchday when posting comment" },
					{ 200, "ok", "Got unexpected response from Matchday when posting comment 'ok" },
					{ 500, "t", "Failed to post comment [HTTP Error 500]" } };
			for (Object[] answer : answers) {
				server.serve("portal.fanblog.example", BLOG_POST, (String) answer[1]).status = (Integer) answer[0];
				// Quoting row 0 makes the post a reply to Ann's comment 9, as message_reply_id=9
				// in the first body shows.
				rowMenu(list, 0, "Quote");
				list.yourMessage.setText("Hi");
				refreshBy(list.btnCommentPost);
				assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith((String) answer[2]));
				// After each failure the post is still pending.
				assertFalse(UpdateService.preRefreshPostSuccessful());
			}
			assertTrue(server.requestsTo("portal.fanblog.example", BLOG_POST).get(0).body.startsWith("blog_id=42&message_reply_id=9&"));
			// a failed post goes again before the next refresh, and 't' ends it
			server.serve("portal.fanblog.example", BLOG_POST, "t");
			ShadowToast.reset();
			refreshBy(list.findViewById(R.id.ImageRefresh));
			// The refresh first sends the pending post again: three failed attempts plus this one
			// make 4. The "t" answer clears it, with no toast.
			assertEquals(4, server.requestsTo("portal.fanblog.example", BLOG_POST).size());
			assertTrue(UpdateService.preRefreshPostSuccessful());
			assertNull(ShadowToast.getTextOfLatestToast());

			// the other form needs an email too, and names the post by the address's b=
			CommentList wp = open(column, "http://" + PORTAL + JSON + "?x=1&b=77&y=2", true);
			server.serve("news.fanblog.example", WP_POST, "t");
			wp.findViewById(R.id.ImageCompose).performClick();
			wp.yourMessage.setText("Hi");
			refreshBy(wp.btnCommentPost);
			assertEquals("Error: You must specify a name, email and a message!", ShadowToast.getTextOfLatestToast());
			wp.findViewById(R.id.ImageCompose).performClick();
			wp.yourMessage.setText("Hi");
			wp.yourEmail.setText("g@fanblog.example");
			// No name is typed on this screen, yet the body has author=Gooner, so the name typed
			// on the first screen carries over. comment_post_ID is 77, taken from b= and not from
			// the parameters around it.
			refreshBy(wp.btnCommentPost);
			assertEquals("comment_post_ID=77&author=Gooner&email=g%40fanblog.example&url=&comment=Hi%3Cb%3E%3C%2Fb%3E%3Cb%3E%3C%2Fb%3E&submit=submit",
					server.requestsTo("news.fanblog.example", WP_POST).get(0).body);

			// feed 3's comments offer no posting, feed 11's refuse it
			CommentList anrList = open(anr, "http://anr.arseblog.com/a/feed/", true);
			// Feed 3's screen hides the compose button and offers no "Post comment" option; Search
			// is its first option.
			assertEquals(View.GONE, anrList.findViewById(R.id.ImageCompose).getVisibility());
			Menu options = new RoboMenu(anrList);
			anrList.onCreateOptionsMenu(options);
			for (int i = 0; i < options.size(); i++)
				assertFalse(options.getItem(i).getTitle().equals("Post comment"));
			assertEquals("Search", options.getItem(0).getTitle());
			CommentList newsList = open(news, "http://arseblog.news/a/feed/", true);
			newsList.findViewById(R.id.ImageCompose).performClick();
			// Feed 11's screen keeps the compose button, but pressing it only shows a toast and
			// leaves the form invisible.
			assertEquals("posting comments from this section is not supported", ShadowToast.getTextOfLatestToast());
			assertEquals(View.INVISIBLE, newsList.commentView.getVisibility());
		}
	}
}

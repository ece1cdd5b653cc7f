/*
 * Drives the live-commentary screen against a local host. A history page supplies the teams, the
 * score and the earlier entries, and a long-polling subscribe endpoint then feeds live messages.
 * PubnubHost returns a time token on the first subscribe and hands out at most one queued message
 * on each later poll. SlowPage holds the history page back on a latch, so a test can close the
 * screen while the page is still loading. The tests check how entries are parsed and prepended,
 * that closing the screen leaves the channel and drops the listener and its client, that a failed
 * page leaves the loading view, and the minute-label rules.
 */
package com.caldalia.arseblog;

import static com.caldalia.arseblog.CommentListTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LiveblogTest {
	static final String PUBNUB = "pubsub.pubnub.com";
	/**
	 * The history the screen parses: a header with both team names and a score block, a script
	 * naming two channels (the test subscribes to the one in the live variable), two entries, and
	 * a third entry whose minute is template text. The first test expects only two entries, so
	 * that third entry is not listed.
	 */
	static final String PAGE = "<html><body>\n"
			+ "<div class=\"liveblog-updates-header\">Arsenal v Spurs (Sat 15:00) (<div class=\"liveblog-event-score\">1-0</div>)\n"
			+ "<script>var chat = {channel: 'c0ffee'}; var live = {channel : \"0ddba11\"};</script>\n"
			+ "<p><b>23</b> - <i>Goal</i> for Arsenal</p>\n"
			+ "<p><b>Kick off</b> - We are under way</p>\n"
			+ "<p><b>' + strip(min) + '</b> - template</p>\n"
			+ "</body></html>";

	/**
	 * PubNub's host: the first subscribe gets a time token; later ones are long polls that answer a
	 * queued message once, or nothing after a short wait.
	 */
	static class PubnubHost extends LocalServer {
		/**
		 * Messages a test queues for the live channel; each long poll takes at most one.
		 */
		final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
		/**
		 * Time token sent in every subscribe reply. It rises by one only when a message is
		 * delivered, so the client's next poll carries a new token.
		 */
		private int token = 100;

		PubnubHost() throws Exception {
		}

		@Override
		protected Answer answerFor(Request r) {
			if (!r.host.equals(PUBNUB) || !r.path.startsWith("/v2/subscribe/"))
				return super.answerFor(r);
			String m = "";
			try {
				// handle records a request before it calls answerFor, so a count of 1 means this
				// is the first subscribe to the path, which gets only a token. Later subscribes
				// are long polls.
				if (requestsTo(PUBNUB, r.path).size() > 1) {
					// With nothing queued, the poll returns an empty message array after 200 ms
					// instead of blocking, so the client keeps polling and the screen can stop it.
					String d = messages.poll(200, TimeUnit.MILLISECONDS);
					if (d != null)
						m = "{\"c\":\"0ddba11\",\"d\":" + d + "}";
				}
			} catch (InterruptedException e) {
			}
			Answer a = new Answer();
			a.contentType = "application/json";
			// Example: the first subscribe gets token 100 and no messages. A later poll with one
			// queued message gets token 101 and the message wrapped with its channel name.
			a.body = ("{\"t\":{\"t\":\"" + (m.isEmpty() ? token : ++token) + "\",\"r\":1},\"m\":[" + m + "]}").getBytes();
			return a;
		}
	}

	/**
	 * Reads the screen's static commentary list. Index 0 is the newest entry, because the live
	 * message below lands there.
	 */
	static Liveblog.Comment entry(int i) {
		return Liveblog.commentaryData.get(i);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void liveblogShowsTheHistoryThenLiveMessagesUntilClosed() throws Exception {
		CommentListTest.start();
		try (PubnubHost server = new PubnubHost()) {
			server.serve("portal.matchfeed.example", "/liveblog", PAGE);
			// The launcher forwards to the main menu, and the menu is built from the intent the
			// launcher started, so the screen is reached by the same route a user takes.
			Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
			ActivityController<MainMenu> shown = Robolectric.buildActivity(MainMenu.class, shadowOf(launcher).getNextStartedActivity()).setup();
			MainMenu menu = shown.get();
			TableLayout table = (TableLayout) menu.menu.findViewById(R.id.TableLayout01);
			View button = null;
			// The menu rows hold image buttons, so the live-blog button is found by the drawable
			// resource its background was created from.
			for (int r = 0; r < table.getChildCount(); r++) {
				ViewGroup row = (ViewGroup) table.getChildAt(r);
				for (int i = 0; i < row.getChildCount(); i++) {
					View b = row.getChildAt(i);
					if (b.getBackground() != null && shadowOf(b.getBackground()).getCreatedFromResId() == R.drawable.icon_liveblog)
						button = b;
				}
			}
			button.performClick();
			Intent next = shadowOf(menu).getNextStartedActivity();
			shown.pause();
			ActivityController<Liveblog> screen = Robolectric.buildActivity(Liveblog.class, next).setup();
			Liveblog live = screen.get();
			// idleUntil, from CommentListTest, runs background and main-looper work until the
			// loading view is gone, which happens once the history page has been parsed.
			idleUntil(() -> live.findViewById(R.id.linLoading).getVisibility() == View.GONE);
			assertEquals("Arsenal", text(live, R.id.txtHome));
			assertEquals("Spurs", text(live, R.id.txtAway));
			assertEquals("1-0", text(live, R.id.txtScore));
			assertEquals(2, Liveblog.commentaryData.size());
			assertEquals("23", entry(0).minutes);
			// Markup is stripped from the entry text, and the bold number becomes the minute
			// label.
			assertEquals("Goal for Arsenal", entry(0).text.toString());
			assertEquals("", entry(1).minutes);
			// A minute that is not a number, such as Kick off, moves into the text with a colon
			// and leaves the minute label empty.
			assertEquals("Kick off: We are under way", entry(1).text.toString());

			String channel = "/v2/subscribe/YOUR_PUBNUB_SUBSCRIBE_KEY/0ddba11/0";
			// The second subscribe to the live channel is the first long poll, so the listener is
			// running before the message is queued.
			idleUntil(() -> server.requestsTo(PUBNUB, channel).size() > 1);
			server.messages.add("{\"minutes\":\"67\",\"text\":\"Saka <b>again</b>\",\"score\":\"2-0\"}");
			// The live message is inserted at the top as a third entry, with its markup stripped,
			// and its score replaces the one shown.
			idleUntil(() -> Liveblog.commentaryData.size() == 3);
			assertEquals("Saka again", entry(0).text.toString());
			assertEquals("67", entry(0).minutes);
			assertEquals("2-0", text(live, R.id.txtScore));

			// Destroying the screen must make the listener leave the channel. The test waits for
			// the leave request itself rather than checking a field.
			screen.pause().stop().destroy();
			idleUntil(() -> !server.requestsTo(PUBNUB,
					"/v2/presence/sub_key/YOUR_PUBNUB_SUBSCRIBE_KEY/channel/0ddba11/leave").isEmpty());
		}
	}

	/** PubNub's host, with the history page held back until released. */
	static class SlowPage extends PubnubHost {
		/**
		 * Released once by the test. Each history request waits on it for at most 10 seconds, so a
		 * test that never releases it does not hang the server.
		 */
		final CountDownLatch page = new CountDownLatch(1);

		SlowPage() throws Exception {
			// The page is served by the constructor, so tests that use SlowPage need not serve it.
			serve("portal.matchfeed.example", "/liveblog", PAGE);
		}

		@Override
		protected Answer answerFor(Request r) {
			try {
				// Only the history path is held back; subscribe requests go straight on to
				// PubnubHost's answers.
				if (r.path.equals("/liveblog"))
					page.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			return super.answerFor(r);
		}
	}

	@Test
	public void aPageOnItsWayIsAskedForOnceAndDroppedWithTheScreen() throws Exception {
		CommentListTest.start();
		try (SlowPage server = new SlowPage()) {
			ActivityController<Liveblog> screen = Robolectric.buildActivity(Liveblog.class).setup();
			Liveblog live = screen.get();
			idleUntil(() -> server.requestsTo("portal.matchfeed.example", "/liveblog").size() == 1);
			// A pause and resume while the page is loading must not send a second request; the
			// count of one checked below covers this.
			screen.pause().resume();
			screen.pause().stop().destroy();
			server.page.countDown();
			// The task started at creation is read here, and the test waits for it to finish after
			// the screen is gone.
			Object page = live.hist;
			idleUntil(() -> ((AsyncTask<?, ?, ?>) page).getStatus() == AsyncTask.Status.FINISHED);
			assertEquals(1, server.requestsTo("portal.matchfeed.example", "/liveblog").size());
			// The page arrived after the screen was destroyed, so no listener was created.
			assertNull(ReflectionHelpers.getField(live, "pubList"));
		}
	}

	@Test
	public void closedBeforeTheListenerRunsItLetsItsClientGo() throws Exception {
		CommentListTest.start();
		try (SlowPage server = new SlowPage()) {
			ActivityController<Liveblog> screen = Robolectric.buildActivity(Liveblog.class).setup();
			idleUntil(() -> server.requestsTo("portal.matchfeed.example", "/liveblog").size() == 1);
			// the listener waits behind other background work
			CountDownLatch busy = new CountDownLatch(1);
			AsyncTask.execute(() -> {
				try {
					busy.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			});
			server.page.countDown();
			idleUntil(() -> screen.get().findViewById(R.id.linLoading).getVisibility() == View.GONE);
			// The listener is captured before destroy, so it can be inspected after it has run.
			Object listener = ReflectionHelpers.getField(screen.get(), "pubList");
			screen.pause().stop().destroy();
			busy.countDown();
			idleUntil(() -> ((AsyncTask<?, ?, ?>) listener).getStatus() == AsyncTask.Status.FINISHED);
			// it made its client, found the screen gone and let the client go again
			assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(listener, "pubnub"), "client"));
		}
	}

	@Test
	public void aPageThatDoesNotLoadLeavesTheLoadingView() throws Exception {
		// A bare LocalServer has nothing served, so the history request is answered with 404.
		TestHost.newProcess();
		try (LocalServer server = new LocalServer()) {
			Liveblog live = Robolectric.buildActivity(Liveblog.class).setup().get();
			Object page = live.hist;
			idleUntil(() -> ((AsyncTask<?, ?, ?>) page).getStatus() == AsyncTask.Status.FINISHED);
			// The loading view stays visible, and no subscribe is sent afterwards, so a failed
			// page never starts the live listener.
			assertEquals(View.VISIBLE, live.findViewById(R.id.linLoading).getVisibility());
			assertEquals(1, server.requestsTo("portal.matchfeed.example", "/liveblog").size());
			assertTrue(server.requestsTo(PUBNUB, "/v2/subscribe/YOUR_PUBNUB_SUBSCRIBE_KEY/0ddba11/0").isEmpty());
		}
	}

	@Test
	public void minuteLabelsFollowTheRules() {
		// Comment is an inner class and needs only a screen instance, so create() is enough and
		// the screen is never shown.
		Liveblog live = Robolectric.buildActivity(Liveblog.class).create().get();
		// Each case gives a raw minute, the expected label and the expected text for the body x.
		// Stoppage time 45+2 becomes +2, but 105+1 stays whole. Full Time and half-time become FT
		// and HT. The two-word team label becomes team, while Team alone, like 12a, moves into the
		// text as "Team: x" with an empty label.
		String[][] cases = { { "Pre-Match", "", "x" }, { "Full Time", "FT", "x" }, { "half-time", "HT", "x" },
				{ "Arsenal Team", "team", "x" }, { "45+2", "+2", "x" }, { "90 + 4", "+4", "x" }, { "12", "12", "x" },
				{ "105+1", "105+1", "x" }, { "", "", "x" }, { "12a", "", "12a: x" }, { "Team", "", "Team: x" } };
		for (String[] c : cases) {
			Liveblog.Comment comment = live.new Comment(c[0], "x", "0-0");
			// The raw minute is used as the assertion message, so a failure names its case.
			assertEquals(c[0], c[1], comment.minutes);
			assertEquals(c[0], c[2], comment.text.toString());
		}
	}
}

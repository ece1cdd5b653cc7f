/*
 * Robolectric tests that host the article list, podcast list and settings fragments in an
 * activity, and that call the Patreon and notification helpers directly, against local servers.
 * Each test starts from Hosted.newProcess(), seeds the database through onWorker, serves canned
 * answers and then polls with waitFor until asynchronous work settles. Answers are changed
 * mid-test by setting an Answer's status or by serving the same path again, and Hosted.setOnline
 * switches connectivity, so one test walks a screen through success, failure and recovery. The
 * private helpers read stored rows, view text and drawable resource ids, fire pull-to-refresh, and
 * write storage entries.
 */
package com.caldalia.arseblog;

import static com.caldalia.arseblog.Hosted.db;
import static com.caldalia.arseblog.Hosted.onWorker;
import static com.caldalia.arseblog.Hosted.resource;
import static com.caldalia.arseblog.Hosted.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.caldalia.arseblog.activity.ArticleActivity;
import com.caldalia.arseblog.activity.PatreonWebBrowserActivity;
import com.caldalia.arseblog.fragment.view.ArticlesListFragmentView;
import com.caldalia.arseblog.fragment.view.PodcastListFragmentView;
import com.caldalia.arseblog.fragment.view.SettingsFragmentView;
import com.caldalia.arseblog.helper.NotificationHelper;
import com.caldalia.arseblog.helper.PatreonManager;
import com.caldalia.arseblog.helper.PatreonManager.PatreonValidationStatus;
import com.caldalia.arseblog.model.ArticleData;
import com.caldalia.arseblog.model.PatreonTokenInformation;
import com.caldalia.arseblog.model.enum_.ArseblogFeedType;
import com.caldalia.arseblog.model.enum_.ArseblogNotificationChannel;
import com.caldalia.arseblog.room.DefaultStorageEntity;
import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The Kotlin screens hosted as fragments, and their helpers, on local hosts. */
@RunWith(RobolectricTestRunner.class)
public class HostedScreensTest {

	/**
	 * The current_user body for one pledge with declined_since null that points at reward 2251678;
	 * swapping that id for another (as at 370) turns the same pledge into an INVALID_SUBSCRIPTION.
	 */
	private static final String ACTIVE_PLEDGE = "{\"data\":{\"id\":\"7\"},\"included\":[{\"type\":\"pledge\","
			+ "\"attributes\":{\"declined_since\":null},\"relationships\":{\"reward\":{\"data\":{\"id\":\"2251678\"}}}}]}";

	/**
	 * The Robolectric application, passed to the Patreon and notification helpers and used by
	 * topics().
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Reads every stored article of one feed type on the worker and returns their guids sorted by
	 * natural order, so comparisons do not depend on the order the DAO returns rows in.
	 */
	private static List<String> guids(String feedType) throws Exception {
		return onWorker(() -> {
			List<String> g = new ArrayList<>();
			for (ArticleData a : db().articlesDAO().findByFeedType(feedType)) g.add(a.getGuid());
			g.sort(null);
			return g;
		});
	}

	/**
	 * Throws ClassCastException if the id names a view that is not a TextView.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Gives the resource id the ImageView's current drawable was created from, as recorded by
	 * ShadowDrawable, so tests can compare it with R.mipmap.play or R.mipmap.pause.
	 */
	private static int imageRes(View v, int id) {
		return ((ShadowDrawable) Shadow.extract(((ImageView) v.findViewById(id)).getDrawable())).getCreatedFromResId();
	}

	/**
	 * SwipeRefreshLayout has no public way to fire its refresh listener, so the private mListener
	 * field is read by reflection and called directly.
	 */
	private static void pullToRefresh(View v) throws Exception {
		SwipeRefreshLayout layout = v.findViewById(R.id.pullToRefresh);
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		// Set before the call so the later isRefreshing check shows the fragment turned the
		// spinner off itself.
		layout.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}

	/**
	 * Overwrites the content of an existing storage row on the worker; it loads the row by key
	 * first and then updates it.
	 */
	private static void store(String key, String content) throws Exception {
		onWorker(() -> {
			DefaultStorageEntity e = db().getDefaulStorageEntity(key);
			e.setContent(content);
			db().update(e);
			return null;
		});
	}

	/**
	 * Any string can be stored; "not a token" at 354 checks how an unparseable token is handled.
	 */
	private static void storeToken(String content) throws Exception {
		store("patreon_token", content);
	}

	/**
	 * Starts a status refresh and polls until the singleton leaves REFRESHING, then returns the
	 * status it settled on.
	 */
	private static PatreonValidationStatus refreshStatus(Context app) throws Exception {
		PatreonManager.Companion.refreshStatus(app);
		waitFor(() -> PatreonManager.Companion.getInstance().getCurrentStatus() != PatreonValidationStatus.REFRESHING);
		return PatreonManager.Companion.getInstance().getCurrentStatus();
	}

	/**
	 * Blog articles are cached, downloaded, stored, retried after a failure and opened, both from
	 * the guid set on the fragment and from a row tap.
	 */
	@Test
	public void articlesCachedDownloadedRetriedAndOpened() throws Exception {
		Hosted.newProcess();
		onWorker(() -> {
			// One cached "blog" row (guid "old") and one "news" row (guid "n1"); the news row
			// shows that a download replaces only its own feed type.
			db().articlesDAO().insertAll(List.of(
					new ArticleData("Cached", "http://img.example/c.jpg", new Date(), "A", "<p>c</p>", "u", "old", "blog"),
					new ArticleData("News", "http://img.example/n.jpg", new Date(), "A", "<p>n</p>", "u", "n1", "news")));
			return null;
		});
		try (LocalServer server = new LocalServer()) {
			// The Answer is kept so its status can be changed later, making the same feed fail
			// (500) and then succeed again (200).
			LocalServer.Answer feed = server.serve("arseblog.com", "/feed/", resource("blog.xml"));
			Hosted.setOnline(false);
			ArticlesListFragmentView fragment = new ArticlesListFragmentView();
			fragment.setFeedType(ArseblogFeedType.BLOG);
			fragment.setGuidToLoad("g2");
			AppCompatActivity host = Hosted.host(fragment);
			View v = fragment.requireView();
			ListView list = v.findViewById(R.id.listView);
			View retry = v.findViewById(R.id.btnRetry);
			// offline the download fails at once; the cache arrives after it and is shown
			waitFor(() -> list.getCount() == 1);
			// Only the cached row is shown, and the retry button stays hidden because there is
			// something to show.
			assertEquals("old", ((ArticleData) list.getItemAtPosition(0)).getGuid());
			assertEquals(View.GONE, retry.getVisibility());

			Hosted.setOnline(true);
			pullToRefresh(v);
			// Two rows, g1 and g2, come from blog.xml once the feed is reachable.
			waitFor(() -> list.getCount() == 2);
			// The fragment clears the spinner that pullToRefresh switched on.
			assertFalse(((SwipeRefreshLayout) v.findViewById(R.id.pullToRefresh)).isRefreshing());
			// the notification's guid opens its article once the download arrives
			Intent opened = shadowOf(host).getNextStartedActivity();
			assertEquals(ArticleActivity.class.getName(), opened.getComponent().getClassName());
			// The started intent is replayed into a real ArticleActivity, whose WebView is the
			// first child of its content view.
			Activity article = Robolectric.buildActivity(ArticleActivity.class, opened).setup().get();
			WebView web = (WebView) ((ViewGroup) article.findViewById(android.R.id.content)).getChildAt(0);
			String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
			// The HTML is passed as the message so a failure shows what was loaded.
			assertTrue(html, html.contains("<h1>Second post</h1>") && html.endsWith("<p>Body two</p>"));
			// stored: this feed type replaced (the imageless item dropped), the other kept
			waitFor(() -> {
				try {
					return guids("blog").equals(List.of("g1", "g2"));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
			assertEquals(List.of("n1"), guids("news"));

			feed.status = 500;
			pullToRefresh(v);
			// With the feed answering 500 the list is emptied, the status text is set and retry
			// appears.
			waitFor(() -> retry.getVisibility() == View.VISIBLE);
			assertEquals("Could not load articles", text(v, R.id.txtStatus));
			assertEquals(0, list.getCount());
			Hosted.setOnline(false);
			retry.performClick();
			// An offline retry keeps the retry button visible and sends no request.
			assertEquals(View.VISIBLE, retry.getVisibility());
			Hosted.setOnline(true);
			feed.status = 200;
			retry.performClick();
			waitFor(() -> list.getCount() == 2);
			assertEquals(View.GONE, v.findViewById(R.id.txtStatus).getVisibility());
			// Three requests in all: the online pull-to-refresh, the refresh answered 500 and the
			// last retry; the first offline load and the offline retry send nothing.
			assertEquals(3, server.requestsTo("arseblog.com", "/feed/").size());
			// a tap opens that row's article; the guid opened only once
			assertNull(shadowOf(host).getNextStartedActivity());
			// Position 0 is the first feed item, so the tap should open "First post".
			list.performItemClick(null, 0, 0);
			// The tapped article travels as the serializable "article_data" extra.
			ArticleData tapped = (ArticleData) shadowOf(host).getNextStartedActivity().getSerializableExtra("article_data");
			assertEquals("First post", tapped.getTitle());
		}
	}

	/**
	 * The podcast list loads, plays, pauses and stops an episode, and shows the load error for a
	 * 404 and for a closed server.
	 */
	@Test
	public void podcastsListedPlayedPausedStopped() throws Exception {
		Hosted.newProcess();
		// ShadowMediaPlayer has to know a data source before it can play it; this registers a
		// duration of 3723000 ms (1 h 2 min 3 s) with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://rss.acast.com/episodes/one.mp3"),
				new ShadowMediaPlayer.MediaInfo(3723000, 0));
		try (LocalServer server = new LocalServer()) {
			LocalServer.Answer feed = server.serve("rss.acast.com", "/arseblog", resource("podcasts.xml"));
			PodcastListFragmentView fragment = new PodcastListFragmentView();
			Hosted.host(fragment);
			View v = fragment.requireView();
			ListView list = v.findViewById(R.id.listView);
			waitFor(() -> list.getCount() == 2);
			assertEquals(View.GONE, v.findViewById(R.id.txtStatus).getVisibility());
			// Builds row 0 through the adapter so its text can be read without laying out the
			// list.
			View row = list.getAdapter().getView(0, null, list);
			// The row shows the title in upper case, while the player bar at 212 keeps its
			// original case.
			assertEquals("EPISODE ONE", text(row, R.id.txtTitle));
			assertEquals("DEC 2026", text(row, R.id.txtMonth));
			assertEquals("05", text(row, R.id.txtDay));

			View bar = v.findViewById(R.id.layoutPodcastPlayer);
			assertEquals(View.GONE, bar.getVisibility());
			list.performItemClick(null, 0, 0);
			// The pause icon shows that playback has started after the row tap.
			waitFor(() -> imageRes(v, R.id.imgPlaybackButton) == R.mipmap.pause);
			assertEquals(View.VISIBLE, bar.getVisibility());
			assertEquals("Episode one", text(v, R.id.txtCurrentPodcastTitle));
			v.findViewById(R.id.btnPlayToggle).performClick();
			assertEquals(R.mipmap.play, imageRes(v, R.id.imgPlaybackButton));
			v.findViewById(R.id.btnPlayToggle).performClick();
			assertEquals(R.mipmap.pause, imageRes(v, R.id.imgPlaybackButton));
			v.findViewById(R.id.btnStop).performClick();
			// Stop hides the player bar and puts the button back to its play icon.
			assertEquals(View.GONE, bar.getVisibility());
			assertEquals(R.mipmap.play, imageRes(v, R.id.imgPlaybackButton));

			feed.status = 404;
			// A new fragment is needed because the first one already loaded; it fetches the feed
			// again and now gets 404.
			PodcastListFragmentView failed = new PodcastListFragmentView();
			Hosted.host(failed);
			waitFor(() -> text(failed.requireView(), R.id.txtStatus).equals("Could not load podcasts"));
			assertEquals(0, ((ListView) failed.requireView().findViewById(R.id.listView)).getCount());
		}
		// no answer at all
		PodcastListFragmentView unreachable = new PodcastListFragmentView();
		Hosted.host(unreachable);
		waitFor(() -> text(unreachable.requireView(), R.id.txtStatus).equals("Could not load podcasts"));
	}

	/**
	 * Settings shows the version, opens the notification and studio pages, shows its Patreon rows
	 * by status, and walks through login, becoming a patron and disconnecting.
	 */
	@Test
	public void settingsPagesLoginBecomePatronDisconnect() throws Exception {
		Hosted.newProcess();
		SettingsFragmentView fragment = new SettingsFragmentView();
		AppCompatActivity host = Hosted.host(fragment);
		View v = fragment.requireView();
		assertEquals("Version 1.0 (1)", text(v, R.id.txtVersion));
		v.findViewById(R.id.btnUpdateNotifications).performClick();
		Intent settings = shadowOf(host).getNextStartedActivity();
		// Notification settings are opened with the app package as an extra.
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		assertEquals("com.caldalia.arseblog", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
		v.findViewById(R.id.imgMilkBarStudios).performClick();
		assertEquals("https://www.studio.example/", shadowOf(host).getNextStartedActivity().getDataString());

		// the rows follow each status
		int[] rows = { R.id.layoutLoginWithPatreon, R.id.layoutBecomeAPatreon, R.id.layoutDisconnectPatreon,
				R.id.layoutRefreshPatreonData, R.id.layoutErrorGettingPatreonData };
		// Each string holds one character per entry of rows, in that order, with '1' for visible;
		// for example ERROR gives "11001": login, become a patron and the error row.
		String[] shown = { "00010", "11000", "00100", "01100", "11001" };
		PatreonValidationStatus[] order = { PatreonValidationStatus.REFRESHING, PatreonValidationStatus.NO_ACCOUNT,
				PatreonValidationStatus.VALID_SUBSCRIPTION, PatreonValidationStatus.INVALID_SUBSCRIPTION,
				PatreonValidationStatus.ERROR };
		for (int s = 0; s < order.length; s++) {
			PatreonManager.Companion.getInstance().setCurrentStatus(order[s]);
			// A condition that holds at once, used so the status change reaches the views before
			// their visibility is read.
			Hosted.waitFor(() -> true);
			StringBuilder b = new StringBuilder();
			for (int id : rows) b.append(v.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
			assertEquals(order[s].name(), shown[s], b.toString());
		}

		CookieManager.getInstance().setCookie("https://www.patreon.com", "session=old");
		v.findViewById(R.id.btnLoginWithPatreon).performClick();
		// Tapping login removes the old Patreon session cookie before the browser is opened.
		assertNull(CookieManager.getInstance().getCookie("https://www.patreon.com"));
		Intent login = shadowOf(host).getNextStartedActivityForResult().intent;
		// With no web_url extra, the browser loads the OAuth authorize URL asserted at 273.
		assertNull(login.getStringExtra("web_url"));
		try (Hosted.RawHttps server = new Hosted.RawHttps()) {
			// The gateway returns the tokens as response headers; expires_in 2678400 s is 31 days.
			server.serve("/prod/socket/patreon", 200,
					"access_token: A1\r\nrefresh_token: R1\r\nexpires_in: 2678400\r\n", "{}");
			server.serve("/api/oauth2/api/current_user", 200, "", ACTIVE_PLEDGE);
			PatreonWebBrowserActivity browser = Robolectric.buildActivity(PatreonWebBrowserActivity.class, login).setup().get();
			WebView web = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals("https://www.patreon.com/oauth2/authorize?response_type=code&redirect_uri="
					+ "https%3A%2F%2Fgateway.example%2Fprod%2Fsocket%2Fpatreon", shadowOf(web).getLastLoadedUrl());
			// Ordinary Patreon pages stay in the WebView, while the redirect URI carrying a code
			// is taken over by the app.
			assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.patreon.com/login"));
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PatreonManager.redirectUri + "?code=C1"));
			waitFor(browser::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
			// The code from the redirect is passed on to the gateway as a query parameter.
			assertTrue(server.requests.get(0).startsWith("GET /prod/socket/patreon?code=C1 "));
			waitFor(() -> v.findViewById(R.id.layoutDisconnectPatreon).getVisibility() == View.VISIBLE);
			// The second request checks the pledge with the access token just received.
			assertTrue(server.requests.get(1).toLowerCase().contains("authorization: bearer a1"));
		}
		assertEquals(PatreonValidationStatus.VALID_SUBSCRIPTION, PatreonManager.Companion.getInstance().getCurrentStatus());
		// The stored token row parses back into the same access token.
		assertEquals("A1", PatreonTokenInformation.Companion.generate(
				onWorker(() -> db().getDefaulStorageEntity("patreon_token").getContent())).getAccessToken());

		v.findViewById(R.id.btnBecomeAPatreon).performClick();
		Intent become = shadowOf(host).getNextStartedActivityForResult().intent;
		Activity page = Robolectric.buildActivity(PatreonWebBrowserActivity.class, become).setup().get();
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// Becoming a patron opens the creator page in the same browser activity.
		assertEquals("https://www.patreon.com/example", shadowOf(web).getLastLoadedUrl());

		v.findViewById(R.id.btnDisconnectPatreon).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Disconnect your Patreon account?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		// Confirming the dialog removes the stored token, brings back the login row, and makes the
		// next refresh report NO_ACCOUNT.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> v.findViewById(R.id.layoutLoginWithPatreon).getVisibility() == View.VISIBLE);
		assertNull(onWorker(() -> db().getDefaulStorageEntity("patreon_token").getContent()));
		assertEquals(PatreonValidationStatus.NO_ACCOUNT, refreshStatus(app));
	}

	/**
	 * Reads the stored endpoint topics on the worker; checked exceptions become AssertionError so
	 * the method can be used inside waitFor lambdas.
	 */
	private List<String> topics() {
		try {
			return onWorker(() -> NotificationHelper.Companion.getCurrentNotificationEndpointInfo(app)).getTopics();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Below O: the notification switches show the stored topics, a tap posts one change, an error turns it back once. */
	@Test
	public void notificationSwitchesPostOnlyTaps() throws Exception {
		Hosted.newProcess();
		String blogArn = ArseblogNotificationChannel.BLOG.getTopicArn(), newsArn = ArseblogNotificationChannel.NEWS.getTopicArn();
		// The stored endpoint subscribes to the blog topic only, so the blog switch should start
		// on and the news switch off.
		store("notification_info", "{\"endpoint_arn\":\"arn:device\",\"topics\":[\"" + blogArn + "\"]}");
		NotificationHelper.Companion.setDeviceEndpointStatus(NotificationHelper.DeviceEndpointStatus.UPDATED_ON_SERVER_SUCCESSFUL);
		SettingsFragmentView fragment = new SettingsFragmentView();
		AppCompatActivity host = Hosted.host(fragment);
		ViewGroup rows = fragment.requireView().findViewById(R.id.layoutNotifications);
		try (LocalServer server = new LocalServer()) {
			LocalServer.Answer topic = server.serve("notifications-api.example", "/prod/notifications/update-topic", "{}");
			// the fragment shown again on a device below O
			host.getSupportFragmentManager().beginTransaction().hide(fragment).commitNow();
			int sdk = Build.VERSION.SDK_INT;
			// SDK_INT is 25 only while the fragment is shown again, so it builds its rows as on a
			// device below O; the real value is restored straight after.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
			host.getSupportFragmentManager().beginTransaction().show(fragment).commitNow();
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
			waitFor(() -> rows.getChildCount() == 3);
			// Each row nests its Switch two ViewGroups deep.
			Switch blog = (Switch) ((ViewGroup) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getChildAt(0);
			Switch news = (Switch) ((ViewGroup) ((ViewGroup) rows.getChildAt(1)).getChildAt(0)).getChildAt(0);
			assertTrue(blog.isChecked());
			assertFalse(news.isChecked());
			news.performClick();
			waitFor(() -> topics().contains(newsArn));
			// Stored topics keep their order, with the new topic appended after the blog topic.
			assertEquals(List.of(blogArn, newsArn), topics());
			assertEquals(1, server.requests.size());
			// refused: turned back once, nothing more sent
			topic.status = 500;
			news.performClick();
			waitFor(news::isChecked);
			// The refused tap sends only its own request; turning the switch back sends nothing.
			assertEquals(2, server.requests.size());
			// offline: turned back at once
			Hosted.setOnline(false);
			news.performClick();
			assertTrue(news.isChecked());
			// Offline, no request is made and the switch is back on without any waiting.
			assertEquals(2, server.requests.size());
		}
	}

	/**
	 * Stored Patreon tokens are refreshed or checked according to how close they are to expiry,
	 * and each kind of failure maps to a status.
	 */
	@Test
	public void patreonStatusRefreshedAndVerified() throws Exception {
		Hosted.newProcess();
		// With no token stored, the status is NO_ACCOUNT.
		assertEquals(PatreonValidationStatus.NO_ACCOUNT, refreshStatus(app));
		storeToken("not a token");
		assertEquals(PatreonValidationStatus.ERROR, refreshStatus(app));
		// One day in milliseconds, used to place expiry dates relative to now.
		long day = 86400000L;
		try (Hosted.RawHttps server = new Hosted.RawHttps()) {
			// The refresh answer carries A2, R2 and 31 days of validity in its headers.
			server.serve("/prod/patreon/token/refresh", 200,
					"access_token: A2\r\nrefresh_token: R2\r\nexpires_in: 2678400\r\n", "{}");
			server.serve("/api/oauth2/api/current_user", 200, "", ACTIVE_PLEDGE);
			// within 14 days of expiry: refreshed through the gateway, stored, then verified
			storeToken(new PatreonTokenInformation("A1", "R1", new Date(System.currentTimeMillis() + 5 * day)).toString());
			assertEquals(PatreonValidationStatus.VALID_SUBSCRIPTION, refreshStatus(app));
			assertTrue(server.requests.get(0).startsWith("GET /prod/patreon/token/refresh?refresh_token=R1 "));
			PatreonTokenInformation stored = PatreonTokenInformation.Companion.generate(
					onWorker(() -> db().getDefaulStorageEntity("patreon_token").getContent()));
			assertEquals("R2", stored.getRefreshToken());
			// The new expiry comes from expires_in, 31 days, so it lies more than 30 days ahead.
			assertTrue(stored.getExpiresDate().getTime() > System.currentTimeMillis() + 30 * day);
			// a fresh token is verified directly; a pledge to another reward is not a subscription
			server.serve("/api/oauth2/api/current_user", 200, "", ACTIVE_PLEDGE.replace("2251678", "99"));
			assertEquals(PatreonValidationStatus.INVALID_SUBSCRIPTION, refreshStatus(app));
			// Three requests: the refresh, the check with A2 and this second check, which goes
			// straight to current_user because the stored token is now far from expiry.
			assertEquals(3, server.requests.size());
			assertTrue(server.requests.get(2).toLowerCase().contains("authorization: bearer a2"));
			server.serve("/api/oauth2/api/current_user", 401, "", "{}");
			// A 401 from current_user gives ERROR.
			assertEquals(PatreonValidationStatus.ERROR, refreshStatus(app));
			// an expired token is not refreshed
			storeToken(new PatreonTokenInformation("A1", "R1", new Date(System.currentTimeMillis() - day)).toString());
			assertEquals(PatreonValidationStatus.NO_ACCOUNT, refreshStatus(app));
			// Only the 401 check was added since 372; the expired token causes no request.
			assertEquals(4, server.requests.size());
		}
		// Sixty days ahead needs no refresh, so only the check is tried, and the closed server
		// gives ERROR.
		storeToken(new PatreonTokenInformation("A1", "R1", new Date(System.currentTimeMillis() + 60 * day)).toString());
		// no answer at all, to the check and to the refresh
		assertEquals(PatreonValidationStatus.ERROR, refreshStatus(app));
		// Five days ahead needs a refresh, which also finds no server.
		storeToken(new PatreonTokenInformation("A1", "R1", new Date(System.currentTimeMillis() + 5 * day)).toString());
		assertEquals(PatreonValidationStatus.ERROR, refreshStatus(app));
		Hosted.setOnline(false);
		assertEquals(PatreonValidationStatus.ERROR, refreshStatus(app));
	}

	/**
	 * Notification channels are created, topics are changed through the gateway with errors
	 * reported to a listener, and the Firebase token refresh fails without Firebase servers.
	 */
	@Test
	public void notificationChannelsTopicsAndToken() throws Exception {
		Hosted.newProcess();
		NotificationHelper.Companion.createNotificationChannels(app);
		List<String> channels = new ArrayList<>();
		for (NotificationChannel c : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
			channels.add(c.getId() + "=" + c.getName());
		}
		// Sorted so the assertion does not depend on the order the manager returns channels in.
		channels.sort(null);
		assertEquals(List.of("NOTIFICATION_CHANNEL_BLOG=Blog", "NOTIFICATION_CHANNEL_NEWS=News",
				"NOTIFICATION_CHANNEL_PODCASTS=Podcasts"), channels);

		store("notification_info", "{\"endpoint_arn\":\"arn:device\",\"topics\":[]}");
		AtomicInteger errors = new AtomicInteger();
		// Counts every error reported to the listener.
		NotificationHelper.NotificationChannelUpdateListener listener = errors::incrementAndGet;
		try (LocalServer server = new LocalServer()) {
			LocalServer.Answer topic = server.serve("notifications-api.example", "/prod/notifications/update-topic", "{}");
			NotificationHelper.Companion.changeEnabledChannel(app, true, ArseblogNotificationChannel.NEWS, listener);
			waitFor(() -> !server.requests.isEmpty());
			// The posted body names the device endpoint, the topic and whether it is enabled.
			JSONObject sent = new JSONObject(server.requests.get(0).body);
			assertEquals("arn:device", sent.getString("endpoint_arn"));
			assertEquals(ArseblogNotificationChannel.NEWS.getTopicArn(), sent.getString("topic_arn"));
			assertTrue(sent.getBoolean("enable"));
			waitFor(() -> topics().equals(List.of(ArseblogNotificationChannel.NEWS.getTopicArn())));
			topic.status = 500;
			NotificationHelper.Companion.changeEnabledChannel(app, false, ArseblogNotificationChannel.NEWS, listener);
			waitFor(() -> errors.get() == 1);
			// A refused disable reports one error and leaves the stored topic in place.
			assertEquals(1, topics().size());
		}
		Hosted.setOnline(false);
		NotificationHelper.Companion.changeEnabledChannel(app, true, ArseblogNotificationChannel.BLOG, listener);
		// Offline, the error is reported before changeEnabledChannel returns, so the count is
		// already 2 with no waiting.
		assertEquals(2, errors.get());

		// no Firebase servers here: the token can't be had
		Hosted.setOnline(true);
		// the platform's part: it creates the app's providers at the start
		Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.caldalia.arseblog.firebaseinitprovider");
		NotificationHelper.Companion.refreshToken(app);
		waitFor(() -> NotificationHelper.Companion.getDeviceEndpointStatus()
				== NotificationHelper.DeviceEndpointStatus.FIREBASE_TOKEN_UNAVAILABLE);
		// The first log entry under "NotificationHelper" records the failed getInstanceId call and
		// its IOException.
		ShadowLog.LogItem failed = ShadowLog.getLogsForTag("NotificationHelper").get(0);
		assertEquals("getInstanceId failed", failed.msg);
		assertTrue(failed.throwable instanceof java.io.IOException);
	}
}

/*
 * Runs push registration end to end. The settings item opens ChangePushNotification, which asks
 * the platform's C2DM service for an ID. The test plays that service by broadcasting the
 * registration result, then runs C2DMRegistrationIDSender by hand against a LocalServer answering
 * for the push host. A later RECEIVE broadcast that names feeds schedules an alarm whose intent
 * starts UpdateService for just those feeds. The failure test walks each stage's error dialog, and
 * parseJsonError is checked on a present, a missing and a malformed error.
 */
package com.caldalia.arseblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push on and off through ChangePushNotification, and a push message's update. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImplicitServiceIntents.class)
public class PushTest {

	/**
	 * The push host and its registration path, served from LocalServer.
	 */
	static final String PUSH = "push.stackmob.com", REGISTER = "/register_device_token_universal";
	final Application app = RuntimeEnvironment.getApplication();

	/** Google's part: the registration broadcast that the C2DM service sends the app. */
	void googleRegisters(String extra, String value) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.addCategory(app.getPackageName()).putExtra(extra, value));
		// Runs the receiver and what it posts on the main looper, so the screen has reacted before
		// the test goes on.
		Steps.idle();
	}

	/** The registration service that the screen started, run as the platform would. */
	void runSender() {
		Intent i = shadowOf(app).getNextStartedService();
		while (i.getComponent() == null) i = shadowOf(app).getNextStartedService(); // Google's REGISTER
		assertEquals(C2DMRegistrationIDSender.class.getName(), i.getComponent().getClassName());
		// The service is only created. onHandleIntent is then called on the test thread, so its
		// request is done when the call returns.
		Robolectric.buildService(C2DMRegistrationIDSender.class, i).create().get().onHandleIntent(i);
	}

	private ActivityController<ChangePushNotification> shown;

	/** The settings' push item; the screen shown before is closed (its receiver goes). */
	ChangePushNotification openFromPreferences() {
		if (shown != null) shown.pause().stop().destroy();
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		Steps.clickPreference(settings, "pushNotification");
		Intent i = shadowOf(settings).getNextStartedActivity();
		assertEquals(ChangePushNotification.class.getName(), i.getComponent().getClassName());
		shown = Robolectric.buildActivity(ChangePushNotification.class, i).setup();
		return shown.get();
	}

	@Test
	public void pushIsEnabledThenAMessageUpdatesTheNamedBlogsThenPushIsDisabled() throws Exception {
		TestHost.newProcess();
		try (LocalServer server = new LocalServer()) {
			server.serve(PUSH, REGISTER, "{}");
			server.serve(PUSH, "/remove_token_universal", "{}");
			server.serve("feeds.feedburner.com", "/arseblog", Steps.rss("Blog one"));
			server.serve("feeds.feedburner.com", "/arseblognews", Steps.rss("News one"));

			ChangePushNotification push = openFromPreferences();
			// With push off, the screen's action says it is enabling push.
			assertEquals(push.getString(R.string.enabling_push), ((TextView) push.findViewById(R.id.pushAction)).getText());
			Intent register = shadowOf(app).getNextStartedService();
			assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
			assertEquals("push-sender@mail.example", register.getStringExtra("sender"));
			// The registration ID arrives, is stored in ArseblogAppPreferences, and moves the
			// status line on to the database stage.
			googleRegisters("registration_id", "reg-42");
			assertEquals("reg-42", ArseblogAppPreferences.registrationId);
			assertEquals("Registering ID In Push Database", ((TextView) push.findViewById(R.id.statusText)).getText());
			runSender();
			// The screen closes itself once the push host accepts the ID.
			Steps.waitFor(push::isFinishing);
			LocalServer.Request sent = server.requestsTo(PUSH, REGISTER).get(0);
			assertEquals("POST", sent.method);
			assertTrue(sent.body, sent.body.contains("reg-42"));
			// The registration is a POST with the ID in its body and an OAuth authorization
			// header.
			assertTrue(sent.headers.get("Authorization").get(0).startsWith("OAuth"));
			assertTrue(ArseblogAppPreferences.pushEnabled);
			// Enabled push turns off timed updates by forcing the interval to -1.
			assertEquals(-1, ArseblogAppPreferences.updateIntervalMins);

			// a push naming the blog and the news
			app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
					.addCategory(app.getPackageName()).putExtra("title", "BN"));
			// The RECEIVE broadcast with title BN schedules one update alarm; the test takes the
			// intent saved in that alarm's PendingIntent.
			Steps.idle();
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			Intent update = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
			// Starting the service with the alarm's intent fetches only the blog and news feeds;
			// the podcast feed gets no request.
			Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
			Steps.waitFor(() -> !UpdateService.isUpdating());
			assertEquals(1, server.requestsTo("feeds.feedburner.com", "/arseblog").size());
			assertEquals(1, server.requestsTo("feeds.feedburner.com", "/arseblognews").size());
			assertEquals(0, server.requestsTo("arseblog.com", "/podcasts/newfeed2.xml").size());
			assertEquals("Blog one", RSSDB.getInstance(app).getArticles(app, 1, false, "1").get(0).title);
			assertEquals("News one", RSSDB.getInstance(app).getArticles(app, 11, false, "1").get(0).title);

			push = openFromPreferences();
			// With push now on, the screen offers disabling. No registration broadcast is needed,
			// so the sender runs at once.
			assertEquals(push.getString(R.string.disabling_push), ((TextView) push.findViewById(R.id.pushAction)).getText());
			runSender();
			Steps.waitFor(push::isFinishing);
			// The removal request carries the same ID, and push is marked off.
			assertTrue(server.requestsTo(PUSH, "/remove_token_universal").get(0).body.contains("reg-42"));
			assertFalse(ArseblogAppPreferences.pushEnabled);
		}
	}

	/**
	 * Waits for an error dialog and checks that the screen has not closed: a failure keeps it open
	 * until the dialog is answered.
	 */
	private AlertDialog failureAfter(ChangePushNotification push) throws Exception {
		Steps.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(push.isFinishing());
		return d;
	}

	/** The C2DM receiver's two broadcasts and ChangePushNotification's failure stages. */
	@Test
	public void receiverBroadcastsAndFailureStages() throws Exception {
		TestHost.newProcess();
		try (LocalServer server = new LocalServer()) {
			// Google refuses: the screen says so and closes on OK
			ChangePushNotification push = openFromPreferences();
			googleRegisters("error", "SERVICE_NOT_AVAILABLE");
			AlertDialog d = failureAfter(push);
			assertEquals("Failed to get push id from Google", shadowOf(d).getMessage());
			// Back is ignored while the error dialog is showing; only OK closes the screen.
			push.onBackPressed();
			assertFalse(push.isFinishing());
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Steps.idle();
			assertTrue(push.isFinishing());
			// After the refusal, no registration ID is stored.
			assertNull(ArseblogAppPreferences.registrationId);

			// the push server refuses with its error text
			server.serve(PUSH, REGISTER, "{\"error\":\"bad token\"}").status = 400;
			ShadowAlertDialog.reset();
			push = openFromPreferences();
			googleRegisters("registration_id", "reg-1");
			runSender();
			d = failureAfter(push);
			// The message ends with the host's error text in brackets, and push stays off.
			assertEquals("Failed to register for push notifications, try later [Error: bad token]", shadowOf(d).getMessage());
			assertFalse(ArseblogAppPreferences.pushEnabled);

			// a token that the server already holds counts as registered
			server.serve(PUSH, REGISTER, "{\"error\":\"Token already registered\"}").status = 400;
			push = openFromPreferences();
			googleRegisters("registration_id", "reg-1");
			runSender();
			// The screen closes as on success, and push is marked on.
			Steps.waitFor(push::isFinishing);
			assertTrue(ArseblogAppPreferences.pushEnabled);

			// removal refused
			server.serve(PUSH, "/remove_token_universal", "{\"error\":\"x\"}").status = 500;
			ShadowAlertDialog.reset();
			push = openFromPreferences();
			runSender();
			d = failureAfter(push);
			assertTrue(shadowOf(d).getMessage().toString().startsWith("Failed to unregister push notifications"));
			// A refused removal leaves push marked as enabled.
			assertTrue(ArseblogAppPreferences.pushEnabled);

			// a push without blog letters schedules nothing
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
			Steps.idle();
			// A push without a title schedules no alarm.
			assertNull(alarms.peekNextScheduledAlarm());
		}
	}

	@Test
	public void parseJsonErrorReadsTheErrorOrSaysWhyNot() {
		C2DMRegistrationIDSender sender = new C2DMRegistrationIDSender();
		// A present error field is returned as is. A JSON object without one gives null, and an
		// array gives text starting with SyEx.
		assertEquals("Token already registered", sender.parseJsonError("{\"error\":\"Token already registered\"}").error);
		assertNull(sender.parseJsonError("{\"other\":1}").error);
		String bad = sender.parseJsonError("{\"error\":").error;
		// Malformed JSON gives SyEx, the parser's message, a CRLF and the raw input, so the bad
		// text shows in the error.
		assertTrue(bad, bad.startsWith("SyEx ") && bad.endsWith("\r\n{\"error\":"));
		assertTrue(sender.parseJsonError("[1]").error.startsWith("SyEx "));
	}
}

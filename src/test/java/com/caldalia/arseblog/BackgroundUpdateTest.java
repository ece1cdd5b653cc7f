/*
 * Runs the boot-to-update path under Robolectric. A boot broadcast must leave a repeating wake-up
 * alarm built from the stored interval. Firing that alarm's saved intent through UpdateService
 * must refresh the feeds, the widget and the notification. Tapping the notification must clear the
 * unread count and open the launcher. A second test calls BootReceiver's scheduling helpers
 * directly and checks that each call replaces the single pending alarm, and that a negative
 * interval or a zero delay leaves none.
 */
package com.caldalia.arseblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Background updates (boot, alarm, scheduled update, notification, NotifyReceiver) and BootReceiver's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class BackgroundUpdateTest {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the platform alarm service. Its list of scheduled alarms is what the tests read,
	 * since no alarm fires by itself here.
	 */
	final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Test
	public void bootSchedulesTheUpdateWhoseNotificationOpensTheApp() throws Exception {
		TestHost.newProcess();
		// The interval is stored as a string: "30" must come back as a repeat of 30 * 60 * 1000 =
		// 1,800,000 ms.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("updateIntervalMins", "30")
				.putBoolean("bgRefreshArsecast", false).commit();
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget);
		try (LocalServer server = new LocalServer()) {
			server.serve("feeds.feedburner.com", "/arseblog", Steps.rss("Blog two", "Blog one"));
			server.serve("feeds.feedburner.com", "/arseblognews", Steps.rss("News one"));
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			Steps.idle();
			// getNextScheduledAlarm also removes the alarm from the shadow's list, so the later
			// call after the run proves that the run set a new alarm.
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
			assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
			assertEquals(30 * 60 * 1000L, alarm.interval);
			Intent fired = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(UpdateService.class.getName(), fired.getComponent().getClassName());
			// The alarm's PendingIntent is never sent by itself, so the service is built from the
			// intent it saved and started by hand.
			Robolectric.buildService(UpdateService.class, fired).create().startCommand(0, 1);
			Steps.waitFor(() -> !UpdateService.isUpdating());
			assertNull(UpdateService.result);
			// Exactly one request to the news feed shows the run fetched that feed once.
			assertEquals(1, server.requestsTo("feeds.feedburner.com", "/arseblognews").size());

			Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
					.getAllNotifications().get(0);
			// The ticker counts both feeds together: two blog items plus one news item gives 3.
			assertTrue(n.tickerText.toString(), n.tickerText.toString().matches("Matchday: 3 new items in .+, .+"));
			assertEquals("Blog two", ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)
					.findViewById(R.id.BlogTitle)).getText().toString());
			// the alarm is set again after the run
			assertEquals(30 * 60 * 1000L, alarms.getNextScheduledAlarm().interval);

			// The intent saved in the notification's content intent is what a tap would deliver.
			// NotifyReceiver must finish at once, zero the notification unread count and hand on
			// to Launcher.
			Intent tap = shadowOf(n.contentIntent).getSavedIntent();
			NotifyReceiver opened = Robolectric.buildActivity(NotifyReceiver.class, tap).setup().get();
			assertTrue(opened.isFinishing());
			assertEquals(0, RSSDB.getInstance(app).getNotificationUnread());
			assertEquals(Launcher.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** scheduleUpdate (interval, none), scheduleOneOffUpdate and scheduleOneOffPushUpdate: one alarm at a time. */
	@Test
	public void bootReceiverSchedulesOneAlarmAtATime() {
		BootReceiver.scheduleUpdate(app, 15);
		// 15 minutes becomes 15 * 60 * 1000 = 900,000 ms.
		assertEquals(15 * 60 * 1000L, alarms.peekNextScheduledAlarm().interval);
		BootReceiver.scheduleOneOffUpdate(app, 10);
		// A one-off update after a repeating one still leaves one alarm, so each call replaces the
		// one before.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm once = alarms.peekNextScheduledAlarm();
		assertEquals(0, once.interval);
		// -5 is a default that can't be mistaken for the expected 0, so the assertion proves the
		// extra is present and holds 0.
		assertEquals(0, shadowOf(once.operation).getSavedIntent().getIntExtra("feedid", -5));
		BootReceiver.scheduleOneOffPushUpdate(app, "NA");
		Intent push = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(1, alarms.getScheduledAlarms().size());
		// The push update is marked by feedid -1 and carries its title and the scheduled reason.
		assertEquals(-1, push.getIntExtra("feedid", 0));
		assertEquals("NA", push.getStringExtra("title"));
		assertEquals(app.getString(R.string.scheduled), push.getStringExtra(app.getString(R.string.why)));
		// A negative interval cancels the pending alarm and sets none.
		BootReceiver.scheduleUpdate(app, -1);
		assertEquals(0, alarms.getScheduledAlarms().size());
		// A delay of 0 schedules no one-off update.
		BootReceiver.scheduleOneOffUpdate(app, 0);
		assertEquals(0, alarms.getScheduledAlarms().size());
		// the stored interval of -1 schedules nothing on boot
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Steps.idle();
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}

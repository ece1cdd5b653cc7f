/*
 * Re-creates the periodic feed-update alarm after the device boots, and offers helpers that
 * schedule UpdateService through AlarmManager. All three schedulers put a Feed bundle tagged as
 * scheduled into a PendingIntent for the same component with request code 200. Android therefore
 * treats them as one alarm: each call cancels whatever the last call set, and FLAG_UPDATE_CURRENT
 * swaps in the new extras. Preferences are loaded before use so the stored values are current.
 */
package com.caldalia.arseblog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

// Listen for boot complete events and schedule the update service.
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Alarms do not survive a reboot, so the stored interval is read and the repeating alarm
		// is set again.
		ArseblogAppPreferences.loadPreferences(context);
		scheduleUpdate(context, ArseblogAppPreferences.updateIntervalMins);
	}

	public static void scheduleUpdate(Context context, int minutes) {
		ArseblogAppPreferences.loadPreferences(context);
		Intent myIntent = new Intent(context, UpdateService.class);
		Feed feed = new Feed();
		feed.feedId = 0;
		feed.title = "";
		feed.url = null;
		Bundle bundle = feed.getBundle();
		bundle.putString(context.getString(R.string.why),
				context.getString(R.string.scheduled));
		myIntent.putExtras(bundle);
		PendingIntent pendingIntent = PendingIntent
				.getService(context, 200, myIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		// A zero or negative interval only cancels, which leaves periodic updates off. For 30
		// minutes, the first run comes 1,800,000 ms from now and then repeats at that spacing, and
		// the inexact variant lets the system batch it.
		if (minutes > 0) {
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + minutes * 60 * 1000, minutes
							* 60 * 1000, pendingIntent);
		}
	}

	public static void scheduleOneOffUpdate(Context context, int seconds) {
		ArseblogAppPreferences.loadPreferences(context);
		Intent myIntent = new Intent(context, UpdateService.class);
		Feed feed = new Feed();
		feed.feedId = 0;
		feed.title = "";
		feed.url = null;
		Bundle bundle = feed.getBundle();
		bundle.putString(context.getString(R.string.why),
				context.getString(R.string.scheduled));
		myIntent.putExtras(bundle);
		PendingIntent pendingIntent = PendingIntent
				.getService(context, 200, myIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		// With seconds at zero or below, the earlier alarm is cancelled, even a repeating one, and
		// nothing replaces it.
		if (seconds > 0) {
			Helper.logD("Schedule Update");
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
					.elapsedRealtime()
					+ seconds * 1000, pendingIntent);
		}
	}
	
	public static void scheduleOneOffPushUpdate(Context context, String what) {
		ArseblogAppPreferences.loadPreferences(context);
		Intent myIntent = new Intent(context, UpdateService.class);
		Feed feed = new Feed();
		// A feedId of -1 with the caller's text in title marks a push-triggered run, unlike the 0
		// used by the timed schedulers.
		feed.feedId = -1;
		feed.title = what;
		feed.url = null;
		Bundle bundle = feed.getBundle();
		bundle.putString(context.getString(R.string.why),
				context.getString(R.string.scheduled));
		myIntent.putExtras(bundle);
		PendingIntent pendingIntent = PendingIntent
				.getService(context, 200, myIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Cancelling this shared PendingIntent also drops the repeating schedule until
		// scheduleUpdate runs again. The replacement alarm fires one millisecond later.
		alarmManager.cancel(pendingIntent);
		Helper.logD("Schedule Update");
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
				.elapsedRealtime()
				+ 1, pendingIntent);
	}
}

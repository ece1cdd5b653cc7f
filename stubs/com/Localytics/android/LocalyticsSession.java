/*
 * Stand-in for the analytics service's session (com.Localytics.android.LocalyticsSession), which
 * is not served. The analytics service is not rebuilt: the session keeps its tagged events in
 * memory and logs them; upload only logs what would have been sent.
 */
package com.Localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalyticsSession {

	private static final String TAG = "LocalyticsSession";

	private final String appKey;
	private final List<String> events = new ArrayList<String>();
	private boolean open;
	private int uploaded;

	public LocalyticsSession(Context context, String appKey) {
		this.appKey = appKey;
	}

	public synchronized void open() {
		if (!open) {
			open = true;
			Log.i(TAG, "session opened (" + appKey + ")");
		}
	}

	public synchronized void close() {
		if (open) {
			open = false;
			Log.i(TAG, "session closed after " + events.size() + " event(s)");
		}
	}

	public void tagEvent(String event) {
		tagEvent(event, null);
	}

	public synchronized void tagEvent(String event, Map<String, String> attributes) {
		Map<String, String> copy = attributes == null
				? Collections.<String, String>emptyMap()
				: new HashMap<String, String>(attributes);
		String entry = copy.isEmpty() ? event : event + " " + copy;
		events.add(entry);
		Log.i(TAG, "event: " + entry + (open ? "" : " (session not open)"));
	}

	/**
	 * Logs the events tagged since the last upload; nothing is sent anywhere.
	 */
	public synchronized void upload() {
		int pending = events.size() - uploaded;
		Log.i(TAG, "upload: " + pending + " event(s) since the last upload, kept locally");
		uploaded = events.size();
	}
}

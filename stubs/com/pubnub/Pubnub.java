/*
 * Stand-in for the old PubNub client (com.pubnub.Pubnub), which is not served. It hands
 * subscribing and unsubscribing on to the served client com.pubnub.api.Pubnub
 * (com.pubnub:pubnub:3.7.10), whose own threads receive the messages; each JSON object message
 * goes to the caller's Callback, and the channel is left once the Callback returns false.
 * The served client is made without SSL and without cache busting, so it always talks to
 * http://pubsub.pubnub.com (a test can point that host at 127.0.0.1).
 */
package com.pubnub;

import android.util.Log;

import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

public class Pubnub {

	private static final String TAG = "Pubnub";

	private final String publishKey;
	private final String subscribeKey;
	private com.pubnub.api.Pubnub client;

	public Pubnub(String publishKey, String subscribeKey) {
		this.publishKey = publishKey == null ? "" : publishKey;
		this.subscribeKey = subscribeKey == null ? "" : subscribeKey;
	}

	/**
	 * Starts listening on the channel and returns at once; messages come on the served client's
	 * thread.
	 */
	public synchronized void subscribe(String channel, final Callback callback) {
		final com.pubnub.api.Pubnub served = client();
		final AtomicBoolean goingOn = new AtomicBoolean(true);
		try {
			served.subscribe(channel, new com.pubnub.api.Callback() {
				@Override
				public void successCallback(String ch, Object message) {
					if (!goingOn.get())
						return;
					JSONObject json = asJsonObject(message);
					if (json == null) {
						Log.w(TAG, "message on " + ch + " is not a JSON object, skipped: " + message);
						return;
					}
					if (!callback.execute(json) && goingOn.compareAndSet(true, false))
						served.unsubscribe(ch);
				}

				@Override
				public void errorCallback(String ch, PubnubError error) {
					Log.w(TAG, "error on " + ch + ": " + error);
				}
			});
		} catch (PubnubException e) {
			throw new IllegalArgumentException("cannot subscribe to " + channel + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Leaves every channel and stops the served client's threads; a later subscribe starts a new
	 * client.
	 */
	public synchronized void unsubscribe() {
		if (client != null) {
			client.unsubscribeAll();
			client.shutdown();
			client = null;
		}
	}

	private com.pubnub.api.Pubnub client() {
		if (client == null) {
			client = new com.pubnub.api.Pubnub(publishKey, subscribeKey);
			client.setCacheBusting(false);
		}
		return client;
	}

	private static JSONObject asJsonObject(Object message) {
		if (message instanceof JSONObject)
			return (JSONObject) message;
		if (message instanceof String) {
			try {
				return new JSONObject((String) message);
			} catch (JSONException e) {
				return null;
			}
		}
		return null;
	}
}

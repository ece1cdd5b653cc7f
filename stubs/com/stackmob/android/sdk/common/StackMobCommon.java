/*
 * Stand-in for the StackMob Android helper (com.stackmob.android.sdk.common.StackMobCommon),
 * which the served com.stackmob:stackmob-java-client-sdk:1.1.1 lacks. It hands out one client
 * (com.stackmob.sdk.api.StackMob) made with the app's keys; the app has no keys of its own here,
 * so placeholders sign the requests.
 */
package com.stackmob.android.sdk.common;

import android.content.Context;

import com.stackmob.sdk.api.StackMob;

public class StackMobCommon {

	private static final String API_KEY = "YOUR_STACKMOB_PUBLIC_KEY";
	private static final String API_SECRET = "YOUR_STACKMOB_PRIVATE_KEY";
	private static final int API_VERSION = 0;

	private static StackMob instance;

	private StackMobCommon() {
	}

	/**
	 * The Android helper reads its settings here; the keys above are all there is.
	 */
	public static void init(Context context) {
	}

	/**
	 * The one client, made on first use.
	 */
	public static synchronized StackMob getStackMobInstance() {
		if (instance == null) {
			instance = new StackMob(StackMob.OAuthVersion.One, API_VERSION, API_KEY, API_SECRET);
			StackMob.setStackMob(instance);
		}
		return instance;
	}
}

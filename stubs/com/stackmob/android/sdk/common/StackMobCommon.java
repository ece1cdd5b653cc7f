/*
 * Stand-in for the StackMob Android helper (com.stackmob.android.sdk.common.StackMobCommon),
 * which the served com.stackmob:stackmob-java-client-sdk:1.1.1 lacks. It keeps the app's
 * StackMob settings and hands out one client (com.stackmob.sdk.api.StackMob) made with them.
 */
package com.stackmob.android.sdk.common;

import android.content.Context;
import android.content.res.Resources;

import com.stackmob.sdk.api.StackMob;

public class StackMobCommon {

	/** Used until init finds the app's own values among its resources. */
	private static final String DEFAULT_KEY = "YOUR_STACKMOB_PUBLIC_KEY";
	private static final String DEFAULT_SECRET = "YOUR_STACKMOB_PRIVATE_KEY";
	private static final int DEFAULT_API_VERSION = 0;

	private static String apiKey = DEFAULT_KEY;
	private static String apiSecret = DEFAULT_SECRET;
	private static int apiVersion = DEFAULT_API_VERSION;
	private static StackMob instance;

	private StackMobCommon() {
	}

	/**
	 * Reads the StackMob settings from the app's resources where it has them (strings
	 * stackmob_public_key and stackmob_private_key, integer stackmob_api_version); a change makes
	 * the next getStackMobInstance build a new client.
	 */
	public static synchronized void init(Context context) {
		Resources res = context.getResources();
		String pkg = context.getPackageName();
		String key = readString(res, pkg, "stackmob_public_key", DEFAULT_KEY);
		String secret = readString(res, pkg, "stackmob_private_key", DEFAULT_SECRET);
		int version = DEFAULT_API_VERSION;
		int id = res.getIdentifier("stackmob_api_version", "integer", pkg);
		if (id != 0)
			version = res.getInteger(id);
		if (!key.equals(apiKey) || !secret.equals(apiSecret) || version != apiVersion) {
			apiKey = key;
			apiSecret = secret;
			apiVersion = version;
			instance = null;
		}
	}

	/**
	 * The one client, made on first use with the settings that init read (or the defaults).
	 */
	public static synchronized StackMob getStackMobInstance() {
		if (instance == null) {
			instance = new StackMob(StackMob.OAuthVersion.One, apiVersion, apiKey, apiSecret);
			StackMob.setStackMob(instance);
		}
		return instance;
	}

	private static String readString(Resources res, String pkg, String name, String fallback) {
		int id = res.getIdentifier(name, "string", pkg);
		return id == 0 ? fallback : res.getString(id);
	}
}

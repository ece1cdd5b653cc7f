/*
 * Stand-in for the entry class of the served StackMob client (com.stackmob.sdk.api.StackMob in
 * com.stackmob:stackmob-java-client-sdk:1.1.1). It takes that class's place on the class path
 * because the served class has no registerForPushWithUser(String, String, callback) nor
 * removePushToken(String, TokenType, callback), which the app calls. It holds only those two
 * calls and the members that the served classes on the push path (StackMobPush, StackMobSession,
 * StackMobRequest and the OAuth time service) use; the push requests themselves, with their
 * signing and HTTP, are made by the served StackMobPush.
 */
package com.stackmob.sdk.api;

import com.stackmob.sdk.callback.StackMobRawCallback;
import com.stackmob.sdk.callback.StackMobRedirectedCallback;
import com.stackmob.sdk.push.StackMobPush;
import com.stackmob.sdk.push.StackMobPushToken;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StackMob {

	/** Host of the data API; StackMobRequest starts from it. */
	public static String DEFAULT_API_HOST = "api.stackmob.com";
	/** Schema and id field of the user objects that a session names. */
	public static String DEFAULT_USER_SCHEMA_NAME = "user";
	public static String DEFAULT_USER_ID = "username";
	/** Told when the server redirects a client to another host: nothing is done. */
	public static StackMobRedirectedCallback DEFAULT_REDIRECTED_CALLBACK = new StackMobRedirectedCallback() {
		@Override
		public void redirected(String originalURL, Map<String, String> redirectHeaders, String redirectBody, String newURL) {
		}
	};

	/** How requests are signed. The push path signs with One (a key and a secret). */
	public enum OAuthVersion {
		One,
		Two
	}

	private static final String SDK_PROPERTIES = "/META-INF/maven/com.stackmob/stackmob-java-client-sdk/pom.properties";

	private static StackMob stackmob;
	private static String version;

	private final StackMobSession session;
	private final ExecutorService executor;
	private final StackMobRedirectedCallback redirectedCallback;
	private final StackMobPush push;

	/**
	 * The client that the served OAuth time service reads the session's server time from: the
	 * first one made, until setStackMob names another.
	 */
	public static synchronized StackMob getStackMob() {
		return stackmob;
	}

	public static synchronized void setStackMob(StackMob client) {
		stackmob = client;
	}

	/**
	 * The served client's version, read from the Maven properties in its jar; it goes into the
	 * User-Agent header.
	 */
	public static synchronized String getVersion() {
		if (version == null) {
			version = "unknown";
			InputStream in = StackMob.class.getResourceAsStream(SDK_PROPERTIES);
			if (in != null) {
				try {
					Properties p = new Properties();
					p.load(in);
					version = p.getProperty("version", version);
				} catch (Exception e) {
					// keep "unknown"
				} finally {
					try {
						in.close();
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}
		return version;
	}

	public StackMob(OAuthVersion oauthVersion, Integer apiVersionNumber, String apiKey, String apiSecret) {
		this.session = new StackMobSession(oauthVersion, apiVersionNumber, apiKey, apiSecret,
				DEFAULT_USER_SCHEMA_NAME, DEFAULT_USER_ID);
		this.executor = Executors.newCachedThreadPool();
		this.redirectedCallback = DEFAULT_REDIRECTED_CALLBACK;
		this.push = new StackMobPush(this, StackMobPush.DEFAULT_PUSH_HOST);
		synchronized (StackMob.class) {
			if (stackmob == null)
				stackmob = this;
		}
	}

	public StackMobSession getSession() {
		return session;
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	public StackMobRedirectedCallback getRedirectedCallback() {
		return redirectedCallback;
	}

	/**
	 * Registers the device's push registration id for the user, with the served client's default
	 * token type (Android). The callback hears the server's answer.
	 */
	public void registerForPushWithUser(String username, String registrationId, StackMobRawCallback callback) {
		push.registerForPushWithUser(new StackMobPushToken(registrationId), username, callback);
	}

	/**
	 * Removes the push token from the server. The callback hears the server's answer.
	 */
	public void removePushToken(String token, StackMobPushToken.TokenType tokenType, StackMobRawCallback callback) {
		push.removePushToken(new StackMobPushToken(token, tokenType), callback);
	}
}

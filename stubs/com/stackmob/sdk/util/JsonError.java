/*
 * Stand-in for the StackMob client's error reply body (com.stackmob.sdk.util.JsonError), which
 * the served com.stackmob:stackmob-java-client-sdk:1.1.1 lacks. Gson fills it from a reply such
 * as {"error": "Token already registered"}.
 */
package com.stackmob.sdk.util;

public class JsonError {

	/** The server's error text, or null when the reply has none. */
	public String error;
}

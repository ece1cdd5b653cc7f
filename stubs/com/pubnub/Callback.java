/*
 * Stand-in for the old PubNub client's message callback (com.pubnub.Callback), which is not
 * served; com.pubnub.Pubnub hands it each message that the served client (com.pubnub.api)
 * receives.
 */
package com.pubnub;

import org.json.JSONObject;

public interface Callback {

	/**
	 * Called once per message on the channel, on the client's own thread.
	 *
	 * @return true to go on listening, false to unsubscribe from the channel
	 */
	boolean execute(JSONObject message);
}

package com.caldalia.arseblog;

/**
 * Reports progress: a message code, a percentage, and a position within a total.
 */
public interface ProgressCallback {	
	public void callbackPublishProgress( int why, int pcnt, int act, int max );
	
}

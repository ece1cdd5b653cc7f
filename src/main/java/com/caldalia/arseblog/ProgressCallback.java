package com.caldalia.arseblog;

/**
 * Reports progress as a position within total elements, plus a step within total steps.
 */
public interface ProgressCallback {	
	public void callbackPublishProgress( int currentPosition, int totalElements, int progressStep, int progressStepTotal );
	
}

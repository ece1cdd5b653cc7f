/*
 * Stand-in for the ad service's request (com.google.ads.AdRequest), which is not served.
 * The ad service is not rebuilt: a request carries nothing and AdView.loadAd fetches nothing.
 */
package com.google.ads;

public class AdRequest {

	public AdRequest() {
	}
}

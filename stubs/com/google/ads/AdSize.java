/*
 * Stand-in for the ad service's banner size (com.google.ads.AdSize), which is not served.
 * Holds the size, in density-independent pixels, that AdView reserves for its placeholder.
 */
package com.google.ads;

public class AdSize {

	/** The standard phone banner, 320 x 50 dp. */
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	int getWidthDp() {
		return width;
	}

	int getHeightDp() {
		return height;
	}
}

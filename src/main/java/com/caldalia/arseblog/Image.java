/*
 * Plain field holder for one image record, with no methods.
 */
package com.caldalia.arseblog;

public class Image
{
	String image;
	String url;
	int feedId;
	int imageId;
	int cachePending;
	int inUse;
}

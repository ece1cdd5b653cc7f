/*
 * Holds one feed: an ID, a title and up to three URL and article-prefix pairs. It saves these to a
 * Bundle and restores them under fixed keys. A null URL is stored as an empty string and comes
 * back as null, as does any URL that fails to parse.
 */
package com.caldalia.arseblog;

import android.os.Bundle;

import java.net.MalformedURLException;
import java.net.URL;

class Feed {
	public int feedId;
	public String title;
	public URL url;
	public URL url2;
	public URL url3;
	public String articlePrefix;
	public String articlePrefix2;
	public String articlePrefix3;
	public Feed()
	{
	}

	public Feed(int feedId, String title)
	{
		this.feedId = feedId;
		this.title = title;
	}

	public static String getUrlForSaveInstance(URL u)
	{
		return (u == null) ? "" : u.toString();
	}

	public static URL getUrlForLoadInstance(String s) throws MalformedURLException
	{
		return (s == null || s.length() == 0) ? null : new URL(s);
	}

	/**
	 * Missing keys give feedId 0 and null strings. A missing, empty or malformed URL leaves that
	 * field null rather than throwing. The keys here must match the ones written by getBundle
	 * exactly.
	 */
	public void setByBundle(Bundle b)
	{
		feedId = b.getInt("feedid");
		title = b.getString("title");
		articlePrefix = b.getString("prefix");
		articlePrefix2 = b.getString("prefix2");
		articlePrefix3 = b.getString("prefix3");

		try {
			url = getUrlForLoadInstance(b.getString("url"));
		} catch (MalformedURLException e) {
			url = null;
		}

		try {
			url2 = getUrlForLoadInstance(b.getString("url2"));
		} catch (MalformedURLException e) {
			url2 = null;
		}

		try {
			url3 = getUrlForLoadInstance(b.getString("url3"));
		} catch (MalformedURLException e) {
			url3 = null;
		}
	}
	public Bundle getBundle()
	{
		Bundle b = new Bundle();
		b.putInt("feedid", feedId);
		b.putString("title", title);
		b.putString("url", getUrlForSaveInstance(url));
		b.putString("url2", getUrlForSaveInstance(url2));
		b.putString("url3", getUrlForSaveInstance(url3));
		b.putString("prefix", articlePrefix);
		b.putString("prefix2", articlePrefix2);
		b.putString("prefix3", articlePrefix3);
		return b;
	}
}

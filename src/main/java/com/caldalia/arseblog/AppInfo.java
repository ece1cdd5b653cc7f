/*
 * Holds fixed settings for feeds: integer ids 1 to 14 index parallel arrays of URLs, second and
 * third URLs, prefixes and titles, where slot 0 is a placeholder. It also keeps two process-wide
 * flags that record whether the blog and Twitter feeds have been refreshed. initialise clears them
 * and setRefreshed sets them by feed id. Ids at or above COMMENT_FEED_OFFSET stand for comment
 * feeds.
 */
package com.caldalia.arseblog;

public class AppInfo {
	public static final String stars = "*****************";
	public static final String TAG = "Arseblog";
	/**
	 * Each id is an index into url, url2, url3, prefix, prefix2, prefix3 and title, which all have
	 * 15 entries. A new feed therefore needs a new id and an entry at that position in every
	 * array.
	 */
	public static final int FEED_BLOG = 1;
	public static final int FEED_TWITTER = 2;
	public static final int FEED_ANR = 3;
	public static final int FEED_ARSECAST =4;
	public static final int FEED_COLUMNISTS=5;
	public static final int FEED_LIVEBLOG=6;
	public static final int FEED_GUNNERBLOG=7;
	public static final int FEED_GOONERHOLIC=8;
	public static final int FEED_EASTLOWER=9;
	public static final int FEED_GOODPLAYA=10;
	public static final int FEED_ARSEBLOG_NEWS=11;
	public static final int FEED_LADYARSE=12;
	public static final int FEED_TUMBLR=13;
	public static final int FEED_FACEBOOK=14;
	/**
	 * Both values lie outside the feed id range 1 to 14.
	 */
	public static final int BACK_TO_HOME=999;
	public static final int BACK_TO_REFRESH_BLOG=998;
	public static final String ANDROID_COMMENT_MARKER="<b></b><b></b>";
	public static final String[] swearWords = {"cunt","shit","wank","fuck","twat","bollock"};
	/**
	 * getTitle returns "Comments" for any id at or above this value.
	 */
	public static final int COMMENT_FEED_OFFSET= 1000000;
	public static final int CONNECTION_TIMEOUT_SECS=30;
	/**
	 * These flags are static and unsynchronized, so every caller in the process shares them.
	 */
	private static boolean refreshedBlogs = false;
	private static boolean refreshedTwitter = false;
	public static final String liveBlogPrefix = 
		"http://bobby.arseblog.com/index.php?b=";
	
	/**
	 * The Twitter entry ends with an empty count parameter.
	 */
	public static final String[] url = {
		"dummy",
		"http://feeds.feedburner.com/arseblog",
		"http://api.twitter.com/1/statuses/user_timeline.rss?screen_name=Arseblog&count=",
		"http://anr.arseblog.com/feed/",
		"http://arseblog.com/podcasts/newfeed2.xml",
		"http://arseblog.com/category/Columnists/feed/",
		"http://arseblog.com/category/Live%20blog/feed/",
		"http://gunnerblog.com/?feed=rss2",
		"http://goonerholic.com/feed/",
		"http://eastlower.co.uk/?feed=rss2",
		"http://www.goodplaya.com/feed/",
		"http://feeds.feedburner.com/arseblognews",
		"http://ladyarse.co.uk/feed/",
		"http://feeds.feedburner.com/arsetumblr",
		"http://m.facebook.com/thearseblog?refsrc=http%3A%2F%2Fwww.facebook.com%2Fthearseblog&_rdr#!/thearseblog?v=feed&__user=0"
	};
	/**
	 * Only the Twitter id has a second URL here, and every other feed entry is null.
	 */
	public static final String[] url2 =
	{
		"dummy",
		null,
		"http://api.twitter.com/1/statuses/user_timeline.rss?screen_name=ArseblogNews&count=",
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null
	};
	/**
	 * Every entry after the placeholder is null.
	 */
	public static final String[] url3 = { 
		"dummy",
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null
	};  
	public static final String[] prefix = 
	{
		"dummy",
		"","","","","","","","","","","","","",""
	};
	public static final String[] prefix2 = 
	{
		"dummy",
		"","","","","","","","","","","","","",""
	};
	public static final String[] prefix3 = 
	{
		"dummy",
		"","","","","","","","","","","","","",""
	};
	public static final String[] title =
		{"dummy","Arseblog","Twitter",
		"The Real ANR","Arsecast","Columnists","Live Blog",
		"Gunnerblog","Goonerholic","East Lower","Goodplaya",
		"Arseblog News","Lady Arse","ArseTumblr","Facebook"
		};
	
	public static void initialise() {
		refreshedBlogs = false;
		refreshedTwitter = false;
	}
	public static boolean getRefreshedBlogs() {
		return refreshedBlogs;
	}
	
	public static void setRefreshedBlogs(boolean what) {
		refreshedBlogs = what;
	}
	
	public static boolean getRefreshedTwitter() {
		return refreshedTwitter;
	}
	
	public static void setRefreshedTwitter(boolean what) {
		refreshedTwitter = what;
	}
	
	/**
	 * Only the blog and Twitter ids have flags, so getRefreshed(FEED_ANR) stays false even after
	 * setRefreshed(FEED_ANR).
	 */
	public static boolean getRefreshed(int feed) {
		switch (feed) {
			case FEED_BLOG:
				return getRefreshedBlogs();
			case FEED_TWITTER:	
				return getRefreshedTwitter();
		}
		return false;
	}
	
	/**
	 * This only sets flags to true; initialise or the individual setters clear them.
	 */
	public static void setRefreshed(int feed) {
		switch (feed) {
			case FEED_BLOG:
				setRefreshedBlogs(true);
				break;
			case FEED_TWITTER:	
				setRefreshedTwitter(true);
				break;
		}
	}
	
	/**
	 * Ids below the offset index title directly, so 20 or a negative id throws
	 * ArrayIndexOutOfBoundsException, while getTitle(1000005) returns "Comments".
	 */
	public static String getTitle(int feed) {
		if (feed < COMMENT_FEED_OFFSET)
			return title[feed];
		else
			return "Comments";
	}
    
    
}

/*
 * Downloads a feed and stores its entries as articles through RSSDB. updateArticles is the entry
 * point: it resets the static counters and limit, sets the context and image cacher, and then
 * picks a path by feed id. Comment feeds go through parseHtml, which fetches JSON and passes each
 * comment to processJSONComment. All other feeds are parsed with SAX, where startElement,
 * characters and endElement track the open element in boolean flags, build up currentArticle and
 * the tmp fields, and call storeArticle at each closing item. The static fields are shared by
 * every instance, and getInstance hands out one shared handler.
 */
package com.caldalia.arseblog;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX content handler that also fetches JSON, so one object holds the parse state, the per-run
 * counters and the database context.
 */
public class RSSHandler extends DefaultHandler {

	Random rng = new Random();
	
	/**
	 * One flag per element being read; characters appends text only to targets whose flag is set,
	 * so each flag must be cleared in endElement for the matching element name.
	 */
	private boolean inItem = false;
	private boolean inTitle = false;
	private boolean inLink = false;
	private boolean inPubDate = false;
	private boolean inArticle = false;
	private boolean inDesc = false;
	private boolean inCommentUrl = false;
	private boolean inCategory = false;
	private boolean inAuthor = false;
	private boolean inGuid = false;
	private boolean inSummary = false;
	private boolean inDuration = false;

	/**
	 * Reused for every item: blank() clears it at each item start and again after storing, so only
	 * one article is ever being built.
	 */
	private Article currentArticle = new Article();
	private Feed currentFeed = new Feed();
	private int articlesAdded = 0;

	/**
	 * Shared run state, reset by updateArticles. A localArticlesLimit of 0 means no limit wherever
	 * the limit is checked.
	 */
	public static boolean reachedFeedLimit = false;
	public static int localArticlesLimit = 0;
	public static int articlesCreated = 0;

	private static RSSHandler instance = null;

	/**
	 * Lazily creates a single handler on first call and returns that same object afterwards.
	 */
	public static RSSHandler getInstance() {
		if (instance == null)
			instance = new RSSHandler();
		return instance;
	}

	@SuppressWarnings("serial")
	private class FeedLimitException extends SAXException {
	}

	/**
	 * Elements are matched on the local name, trimmed, so a prefixed tag such as the one ending in
	 * encoded or creator is found by its local part. Each match clears the text it will gather, so
	 * an element seen twice keeps only its last text.
	 */
	public void startElement(String uri, String name, String qName, Attributes atts) {
		if (name.trim().equals("title")) {
			currentArticle.title = "";
			inTitle = true;
		} else if (name.trim().equals("item")) {
			currentArticle.blank();
			tmpGuid = "";
			ignoreThisPost = false;
			inItem = true;
		} else if (name.trim().equals("link")) {
			inLink = true;
			tmpUrlString = "";
		} else if (name.trim().equals("pubDate")) {
			inPubDate = true;
			currentArticle.pubDate = "";
		} else if (name.trim().equals("encoded")) {
			inArticle = true;
			currentArticle.article = "";
		} else if (name.trim().equals("description")) {
			inDesc = true;
			currentArticle.textOnly = "";
		} else if (name.trim().equals("commentRss")) {
			inCommentUrl = true;
			currentArticle.commentURL = "";
		} else if (name.trim().equals("category")) {
			inCategory = true;
			tmpCategory = "";
		} else if (name.trim().equals("creator")) {
			inAuthor = true;
			currentArticle.author = "";
		} else if (name.trim().equals("guid")) {
			tmpGuid = "";
			inGuid = true;
		} else if (name.trim().equals("summary")) {
			tmpSummary = "";
			inSummary = true;
		} else if (name.trim().equals("enclosure")) {
			// An enclosure is taken from its url attribute rather than from text, and it is not
			// cleared at item start, so an item without one keeps the previous item's value.
			tmpEnclosure = atts.getValue("url");
		} else if (name.trim().equals("duration")) {
			tmpDuration = "";
			inDuration = true;
		}
	}

	/**
	 * Scratch values for the current item that are not copied into the article until the item or
	 * element closes.
	 */
	private String tmpGuid;
	private String tmpCategory;
	private String tmpUrlString;
	private String tmpSummary;
	private String tmpEnclosure;
	private String tmpDuration;
	protected ImageCacher imageCacher;

	/**
	 * SAX may deliver one element's text over several calls, so each chunk is appended rather than
	 * assigned. Outside an item, title text goes to the feed title instead.
	 */
	public void characters(char ch[], int start, int length) {
		String chars = (new String(ch).substring(start, start + length));
		if (inItem == true) {
			if (inLink == true)
				tmpUrlString += chars;
			if (inTitle == true)
				currentArticle.title += chars;
			if (inPubDate == true)
				currentArticle.pubDate += chars;
			if (inArticle == true)
				currentArticle.article += chars;
			if (inDesc == true)
				currentArticle.textOnly += chars;
			if (inCommentUrl == true)
				currentArticle.commentURL += chars;
			if (inCategory == true)
				tmpCategory += chars;
			if (inAuthor == true)
				currentArticle.author += chars;
			if (inGuid == true)
				tmpGuid += chars;
			if (inSummary == true)
				tmpSummary += chars;
			if (inDuration == true)
				tmpDuration += chars;
		} else {
			if (inTitle == true)
				currentFeed.title += chars;
		}
	}

	/**
	 * Text placed in front of each stored article, set by updateArticles from the prefix that
	 * belongs to the source being parsed.
	 */
	private String prefix;

	public void endElement(String uri, String name, String qName) throws SAXException {
		if (name.trim().equals("title"))
			inTitle = false;
		else if (name.trim().equals("item"))
			inItem = false;
		else if (name.trim().equals("link"))
			inLink = false;
		else if (name.trim().equals("pubDate"))
			inPubDate = false;
		else if (name.trim().equals("encoded"))
			inArticle = false;
		else if (name.trim().equals("description"))
			inDesc = false;
		else if (name.trim().equals("commentRss"))
			inCommentUrl = false;
		else if (name.trim().equals("category")) {
			inCategory = false;
			// In the Arseblog News feed a category is kept only when its first character is at or
			// below 'Z', so "Arsenal" is kept but "arsenal" is skipped ('a' comes after 'Z').
			// Other feeds keep every category, and the last one in an item wins.
			switch (this.currentFeed.feedId) {
			case AppInfo.FEED_ARSEBLOG_NEWS:
				if (!tmpCategory.isEmpty() && tmpCategory.charAt(0) <= 'Z') {
					currentArticle.category = tmpCategory;
				}
				break;
			default:
				currentArticle.category = tmpCategory;
			}
		} else if (name.trim().equals("creator"))
			inAuthor = false;
		else if (name.trim().equals("guid"))
			inGuid = false;
		else if (name.trim().equals("summary"))
			inSummary = false;
		else if (name.trim().equals("duration"))
			inDuration = false;

		// Runs after the flag handling above, so the closing item tag both clears inItem and
		// finishes the article.
		if (name.trim().equals("item")) {
			if (this.currentFeed.feedId == AppInfo.FEED_ARSECAST) {
				// Arsecast items use the enclosure URL as their link and build both texts from the
				// duration and summary, for example "[45:10] Weekly podcast".
				tmpUrlString = tmpEnclosure;
				currentArticle.textOnly = "[" + tmpDuration + "] " + tmpSummary;
				currentArticle.article = "<p>Duration: " + tmpDuration + "</p><p>" + tmpSummary + "</p><p><a href=\"" + tmpEnclosure
						+ "\"><img width=\"100%\" src=\"file:///android_asset/listen.png\"></a></p>";
			}
			if (this.currentFeed.feedId == AppInfo.FEED_ARSEBLOG_NEWS) {
				// The lazy pattern strips each tag, newlines inside included, so "<p>Hi
				// <b>all</b></p>" becomes "Hi all".
				currentArticle.textOnly = currentArticle.article.replaceAll("<(.|\n)*?>", "");
			}
			// A link that fails to parse leaves url null, and the check below then skips the item.
			try {
				currentArticle.url = new URL(tmpUrlString);
			} catch (MalformedURLException e) {
				currentArticle.url = null;
			}

			// Requires a parsed link, and the post must not be marked ignored.
			if (currentArticle.url != null && currentArticle.title != null) {
				if (!ignoreThisPost)
					storeArticle();
			}
		}
	}
	
	/**
	 * Writes the article twice: once to learn whether it is new, and again after the body has been
	 * trimmed, prefixed and given its existing row id.
	 */
	private void storeArticle() throws FeedLimitException{
		// Once the limit is reached, later items are dropped without being stored.
		if (this.articlesAdded >= RSSHandler.localArticlesLimit && RSSHandler.localArticlesLimit != 0)
			return;

		// Feeds without an encoded body fall back to the description text as the article.
		if (currentArticle.article == null) {
			currentArticle.article = currentArticle.textOnly;
		}

		currentArticle.title = Html.fromHtml(currentArticle.title).toString();
		currentArticle.textOnly = Html.fromHtml(currentArticle.textOnly).toString();
		currentArticle.textOnly = currentArticle.textOnly.replace(" [...]", "");
		currentArticle.feedId = currentFeed.feedId;
		// The publication date becomes a sort key through Article's formatter.
		currentArticle.sortidx = Article.getYYYYMMDDHHMMSS(currentArticle.pubDate);
		// A result of 1 counts the article as created, and that count is the value updateArticles
		// returns.
		if (RSSDB.getInstance(this.ctx).insertorUpdateArticle(currentArticle) == 1)
			articlesCreated++;
		
		if (tmpGuid.startsWith("http://blog.example/?p=")) {
			tmpGuid = tmpGuid.replace("http://blog.example/?p=", "");
			currentArticle.commentURL = "http://portal.blog.example/index.php/restapi/arses.json?b=" + tmpGuid;
		}
		

		// Cuts the body at whichever marker comes first. With a 500-character body, a feedflare
		// div at 300 and no iframe, end2 is 500 and the body is cut to 300 characters.
		if (currentArticle.article != null) {
			int end1 = currentArticle.article.indexOf("<div class=\"feedflare\">");
			if (end1 < 0)
				end1 = currentArticle.article.length();
			int end2 = currentArticle.article.indexOf("<iframe src=\"http://www.facebook.com");
			if (end2 < 0)
				end2 = currentArticle.article.length();
			if (end2 < end1)
				end1 = end2;
			currentArticle.article = currentArticle.article.substring(0, end1);
		}
		
		// Prefixed after trimming, so the trim offsets are measured on the feed text alone.
		if (prefix != null)
			currentArticle.article = prefix + currentArticle.article;

		// Looks up the stored row by feed and URL so that the second write updates it.
		currentArticle.articleId = RSSDB.getInstance(ctx).articleExists(currentFeed.feedId, currentArticle.url.toString());
		imageCacher.analyseImages(currentArticle);
		if (currentFeed.feedId == AppInfo.FEED_ARSECAST)
			imageCacher.analyseMP3s(currentArticle);
		RSSDB.getInstance(this.ctx).insertorUpdateArticle(currentArticle);
		
		// Cleared here, so nothing from this item leaks into the next one.
		currentArticle.blank();
		articlesAdded++;
		// Uses "greater than", so the flag is set only after one article more than the limit has
		// been counted.
		if (articlesAdded > RSSHandler.localArticlesLimit && RSSHandler.localArticlesLimit != 0) {
			reachedFeedLimit = true;
		}
	}
	
	/**
	 * DefaultHandler's error and warning do nothing, so these two only add a log line with the
	 * parser's line number.
	 */
	public void error(SAXParseException e) throws SAXException {
		super.error(e);
		Helper.logE("SAXERROR: @" + e.getLineNumber() + ": " + e.getMessage());
	}

	public void fatalError(SAXParseException e) throws SAXException {
		super.fatalError(e);
		Helper.logE("SAXFATAL: @" + e.getLineNumber() + ": " + e.getMessage());
	}

	public void warning(SAXParseException e) throws SAXException {
		super.warning(e);
		Helper.logE("SAXWARNING: @" + e.getLineNumber() + ": " + e.getMessage());
	}

	public String result;
	private Context ctx;
	private int firstCommentIdx;
	public static boolean ignoreThisPost = false;

	/**
	 * Returns the text between the first matchStart and the next matchEnd after it, or "" when
	 * matchStart is absent. The div helpers below stop at the first closing div, so nested divs
	 * are cut short.
	 */
	public String getTagContents(String matchStart, String matchEnd, String source) {
		String match = "";
		int start = source.indexOf(matchStart);
		if (start >= 0) {
			start += matchStart.length();
			int end = source.indexOf(matchEnd, start);
			match = source.substring(start, end);
		}
		return match;
	}

	public String getDivContentsById(String id, String source) {
		String matchStart = "<div id=\"" + id + "\">";
		String matchEnd = "</div>";
		return getTagContents(matchStart, matchEnd, source);
	}

	public String getDivContentsByClass(String className, String source) {
		String matchStart = "<div class=\"" + className + "\">";
		String matchEnd = "</div>";
		return getTagContents(matchStart, matchEnd, source);
	}

	/**
	 * Turns one JSON comment into an article row. If any field read or conversion throws, the
	 * comment is logged and not stored, because the insert is the last step in the try.
	 */
	private void processJSONComment(JSONObject comment) {
		currentArticle.blank();

		try {
			currentArticle.commentIdx = comment.getInt("id") + "";
			try {
				currentArticle.url = new URL("http://blog.example/arses?id=" + currentArticle.commentIdx);
			} catch (Exception e) {
			}

			currentArticle.feedId = currentFeed.feedId;
			currentArticle.pubDate = comment.getString("datetime");
			currentArticle.author = comment.getString("username");
			currentArticle.category = comment.getString("arseprint");

			// Comments have no title of their own, so a fixed marker is stored.
			currentArticle.title = "!";
			String replyTo = "";
			if (!comment.isNull("replyusername"))
				replyTo = "<p><font color=\"#808080\"><i>Reply to " + TextUtils.htmlEncode(comment.getString("replyusername")) + "<br />"
						+ TextUtils.htmlEncode(comment.getString("replytext")) + "</i></font></p>";
			// The text is HTML-encoded before the forum tags are replaced. Brackets are not
			// encoded, so "[b]" still matches, while any angle brackets the user typed stay
			// escaped.
			currentArticle.textOnly = replyTo + TextUtils.htmlEncode(comment.getString("text"));
			currentArticle.textOnly = currentArticle.textOnly.replace("\n", "<br />");

			// turn the forum markup into HTML
			currentArticle.textOnly = currentArticle.textOnly.replace("[b]", "<b>");
			currentArticle.textOnly = currentArticle.textOnly.replace("[/b]", "</b>");
			currentArticle.textOnly = currentArticle.textOnly.replace("[s]", "<font color=\"#D0D0D0\">");
			currentArticle.textOnly = currentArticle.textOnly.replace("[/s]", "</font>");
			currentArticle.textOnly = currentArticle.textOnly.replace("[i]", "<i>");
			currentArticle.textOnly = currentArticle.textOnly.replace("[/i]", "</i>");
			currentArticle.textOnly = currentArticle.textOnly.replace("[u]", "<u>");
			currentArticle.textOnly = currentArticle.textOnly.replace("[/u]", "</u>");
			currentArticle.textOnly = currentArticle.textOnly.replace("[tt]", "<tt>");
			currentArticle.textOnly = currentArticle.textOnly.replace("[/tt]", "</tt>");
						
			// Stored as in use and unread, with the comment id as its sort key so comments sort by
			// id.
			currentArticle.inUse = 1;
			currentArticle.unread = 1;
			currentArticle.sortidx = currentArticle.commentIdx;
			RSSDB.getInstance(ctx).insertorUpdateArticle(currentArticle, true);
		} catch (Exception e) {
			Helper.logE("JSON Parsing Exception while stroing comment", e);
		}
	}

	/**
	 * Reads the whole response into memory and parses it as one JSON object. Returns null when the
	 * body is not valid JSON, and an IOException from the connection or the read propagates to the
	 * caller.
	 */
	protected JSONObject retrieveURL(String jsonUrl) throws IOException {
		URL url = new URL(jsonUrl);

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Reads in 20 KiB chunks. Each read is at most 20 KiB and the buffer grows by 20 KiB, so
		// one growth always makes room: after a full 20480-byte read, a further 100 bytes takes
		// the total to 20580 and the buffer grows to 40960.
		int bytesToDownload = 20 * 1024;
		int read = 0;
		int tmpread = 0;
		int downloaded = 0;
		if (conn.getContentLength() >= 0) {
		}
		byte[] packageBuffer = new byte[bytesToDownload];
		byte[] tmpBuf = new byte[bytesToDownload];
		BufferedInputStream istream = new BufferedInputStream(conn.getInputStream());
		while (read != -1) {
			read = istream.read(tmpBuf, 0, bytesToDownload);
			if (read != -1) {
				tmpread += read;
				// grow the buffer when the next chunk would not fit
				if (tmpread > packageBuffer.length) {
					byte[] tmpB = new byte[packageBuffer.length + 1024 * 20];
					System.arraycopy(packageBuffer, 0, tmpB, 0, packageBuffer.length);
					packageBuffer = tmpB;
					tmpB = null;
				}
				System.arraycopy(tmpBuf, 0, packageBuffer, downloaded, read);
				downloaded += read;
			}
		}
		istream.close();
		conn.disconnect();

		// Decodes with the platform default charset.
		String jsonData = new String(packageBuffer, 0, downloaded);

		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(jsonData);
		} catch (Exception e) {
			Helper.logE("JSONParser error in comments", e);
		}

		return jsonObj;
	}

	

	/**
	 * Fetches the comments from commentsFrom onwards and stores them. Returns "" only when no JSON
	 * object was obtained; otherwise it returns the commentMaxId value, or "0" if reading that
	 * field failed.
	 */
	public String parseHtml(Context ctx, Feed feed, String commentsFrom, ProgressCallback pc) {
		String source = feed.url.toString();

		firstCommentIdx = 0;
		
		// Assumes the feed URL already has a query string, since the start marker is added with
		// "&".
		if (!commentsFrom.equals(""))
			source += "&m=" + commentsFrom;
		else
			source += "&m=0";

		JSONObject jsonObj = null;
		try {
			jsonObj = retrieveURL(source);
		} catch (IOException ioe) {
		}
		
		if (jsonObj != null) {
			try {
				int commentCount = jsonObj.getInt("commentCount");
				firstCommentIdx = jsonObj.getInt("commentMaxId");

				JSONArray jsonArray = jsonObj.getJSONArray("arses");
				// A limit of 0 is turned into 99999, so the loop below always has a finite cap.
				if (localArticlesLimit == 0) {
					localArticlesLimit = 99999;
				}
				
				for (int i = 0; i < jsonArray.length(); i++) {
					if (i >= RSSHandler.localArticlesLimit && RSSHandler.localArticlesLimit != 0) {
						reachedFeedLimit = true;
						break;
					}
					// Progress runs from 5 to 100; with 10 of 50 comments done it reports 5 +
					// 950/50 = 24.
					pc.callbackPublishProgress(UpdateService.MSG_PROGRESS_COMMENT_PROCESSING, 5+i*95/commentCount, i, commentCount);
					processJSONComment(jsonArray.getJSONObject(i));
				}
			} catch (Exception je) {
				Helper.logE("Process comments exception", je);
			}
		}

		// The caller saves this value as the starting point for the next fetch.
		return jsonObj == null ? "" : ""+firstCommentIdx;
	}

	/**
	 * Refreshes one feed and returns the number of articles newly created. result ends up as
	 * "connection error" or "feed error" on failure; otherwise it stays null.
	 */
	public int updateArticles(Context ctx, Feed feed, ProgressCallback pc) {

		int parentFeedId = RSSDB.getInstance(ctx).getParentFeedId(feed.feedId);

		reachedFeedLimit = false;
		this.articlesAdded = 0;
		RSSHandler.articlesCreated = 0;
		this.ctx = ctx;

		// The per-run limit comes from preferences. For Twitter it grows with each configured
		// source, so a feed with url and url2 set gets twice maxTweets.
		switch (feed.feedId) {
		case AppInfo.FEED_TWITTER:
			RSSHandler.localArticlesLimit = ArseblogAppPreferences.maxTweets;
			if (feed.url2 != null)
				RSSHandler.localArticlesLimit += ArseblogAppPreferences.maxTweets;
			if (feed.url3 != null)
				RSSHandler.localArticlesLimit += ArseblogAppPreferences.maxTweets;

			break;
		case AppInfo.FEED_ARSECAST:
			RSSHandler.localArticlesLimit = ArseblogAppPreferences.maxArsecasts;
			break;
		default:
			if (feed.feedId >= AppInfo.COMMENT_FEED_OFFSET) {
				RSSHandler.localArticlesLimit = ArseblogAppPreferences.maxArses;
			} else {
				RSSHandler.localArticlesLimit = ArseblogAppPreferences.maxArticles;
			}

		}

		// Set before parsing because storeArticle uses both the context and the image cacher.
		this.result = null;
		imageCacher = new ImageCacher(ctx);

		try {

			this.currentFeed = feed;

			// Comment feeds whose parent is not ANR or Arseblog News use the JSON path; every
			// other feed, comment feeds of those two parents included, is parsed as XML.
			if (feed.feedId >= AppInfo.COMMENT_FEED_OFFSET && parentFeedId != AppInfo.FEED_ANR && parentFeedId != AppInfo.FEED_ARSEBLOG_NEWS) {
				// COMMENTS
				RSSDB.getInstance(ctx).startTransaction();
				// load last read comment idx

				String lastCommentIdx = RSSDB.getInstance(ctx).getLastCommentIdxFor(feed.feedId);
				lastCommentIdx = parseHtml(ctx, feed,  lastCommentIdx, pc);
				if (!lastCommentIdx.equals(""))
					RSSDB.getInstance(ctx).setLastCommentIdxFor(feed.feedId, lastCommentIdx);
				RSSDB.getInstance(ctx).setTransactionSuccessful();

			} else {
				// FEEDS
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				try {
					// Turns off external entity loading; a parser that does not support these
					// features is used unchanged.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
				}
				xr.setContentHandler(this);
				InputSource is = null;
				// Runs before any source is parsed, and DeleteUnused runs after all three; an
				// exception that escapes skips the delete.
				RSSDB.getInstance(ctx).markAllUnused(feed.feedId);

				if (currentFeed.url != null) {
					prefix = currentFeed.articlePrefix;
					HttpURLConnection uc = null;
					// Each source gets its own transaction, closed in finally. A SAX error is
					// swallowed only when the article limit was already reached; otherwise it
					// reaches the outer handler as "feed error" and the later sources are skipped.
					try {
						try {
							uc = (HttpURLConnection) currentFeed.url.openConnection();
						} catch (EOFException e) {
						}

						if (uc != null) {
							// Timeouts are in milliseconds, so 30 seconds each for connecting and
							// for reading.
							uc.setConnectTimeout(30000);
							uc.setReadTimeout(30000);
							is = new InputSource(uc.getInputStream());
							if (is != null) {
								RSSDB.getInstance(ctx).startTransaction();
								xr.parse(is);
								RSSDB.getInstance(ctx).setTransactionSuccessful();
							}
						}
					} catch (FeedLimitException e) {
					} catch (SAXException e) {
						if (!reachedFeedLimit)
							throw e;
					} finally {
						RSSDB.getInstance(ctx).endTransaction();
					}

				}
				// The second and third sources reuse the same reader and handler, so articlesAdded
				// and the limit keep counting across every source of the feed.
				if (currentFeed.url2 != null) {
					prefix = currentFeed.articlePrefix2;
					try {
						URLConnection uc = currentFeed.url2.openConnection();
						uc.setConnectTimeout(30000);
						uc.setReadTimeout(30000);

						is = new InputSource(uc.getInputStream());
						if (is != null) {
							RSSDB.getInstance(ctx).startTransaction();
							xr.parse(is);
							RSSDB.getInstance(ctx).setTransactionSuccessful();
						}
					} catch (SAXException e) {
						if (!reachedFeedLimit)
							throw e;
					} finally {
						RSSDB.getInstance(ctx).endTransaction();
					}
				}
				if (currentFeed.url3 != null) {
					prefix = currentFeed.articlePrefix3;
					try {
						URLConnection uc = currentFeed.url3.openConnection();
						uc.setConnectTimeout(30000);
						uc.setReadTimeout(30000);
						is = new InputSource(uc.getInputStream());
						if (is != null) {
							RSSDB.getInstance(ctx).startTransaction();
							xr.parse(is);
							RSSDB.getInstance(ctx).setTransactionSuccessful();
						}
					} catch (SAXException e) {
						if (!reachedFeedLimit)
							throw e;
					} finally {
						RSSDB.getInstance(ctx).endTransaction();
					}
				}
				RSSDB.getInstance(ctx).DeleteUnused(feed.feedId);
			}
		} catch (IOException e) {
			// Any network failure on either path ends the whole update, and the later sources are
			// not fetched.
			this.result = "connection error";
			Helper.logE(e.toString(), e);
		} catch (FeedLimitException e) {
		} catch (SAXException e) {
			this.result = "feed error";
			Helper.logE(e.toString());
		} catch (ParserConfigurationException e) {
			Helper.logE("@@@" + e.toString());
		}

		finally {
			// Closes the transaction in every case, the comment path included, which has no inner
			// finally of its own.
			RSSDB.getInstance(ctx).endTransaction();
		}

		// Counts only first-time inserts from storeArticle; comment inserts are not counted.
		return RSSHandler.articlesCreated;
	}

	

}

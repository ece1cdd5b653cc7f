/*
 * Keeps feed articles, comment feed positions and media rows in one SQLite database, and keeps the
 * media rows in line with the files in the cache directory. insertorUpdateArticle looks each
 * article up by feed id and url and then either inserts it or updates it. The flags support a
 * refresh sweep: markAllUnused sets in_use to 0 for a feed, each insertorUpdateArticle without
 * flags sets it back to 1, and DeleteUnused then drops the rows still at 0 unless keep is set.
 * Media goes from preCacheImage (pending) through getPreCacheImages to cacheImage (cached).
 * checkImageCacheState and clearImageCache reconcile those rows with the files. Every call goes
 * through the one writable database of the shared instance, so a caller can wrap several calls in
 * startTransaction, setTransactionSuccessful and endTransaction.
 */
package com.caldalia.arseblog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's SQLite store of feed articles, comments, cached media and comment feed positions.
 * One instance per process. The methods are not synchronized: the one SQLiteDatabase serializes
 * the threads itself, and its transactions belong to the thread that began them, so a thread
 * holding a transaction never waits on a lock held by a thread that waits for the database.
 */
public class RSSDB extends SQLiteOpenHelper {

	/**
	 * Raising this runs onUpgrade, which drops all three tables, so every stored article, flag and
	 * image row is lost on a version change.
	 */
	private static final String DATABASE_NAME = "arseblog.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * These names serve the ContentValues calls, while the raw SQL strings spell the tables out
	 * again, so a rename has to change both.
	 */
	private static final String ARTICLES = "ARTICLES";
	private static final String IMAGES = "IMAGES";
	private static final String COMMENT_FEEDS = "COMMENT_FEEDS";

	/**
	 * sort_idx has INTEGER affinity, so numeric strings from insertorUpdateArticle are stored as
	 * integers and compare as numbers: "20" sorts before "3" here, where as text "3" would come
	 * first. Ties go to the higher article_id, the later insert.
	 */
	private static final String ORDER = "sort_idx DESC, article_id DESC";

	/**
	 * queryArticles reads these by position, from index 0 for article_id to 15 for in_use.
	 * acknowledged is not listed, so only the count queries read it.
	 */
	private static final String[] ARTICLE_COLUMNS = {"article_id", "feed_id", "url", "title", "pub_date",
			"article", "text_only", "comment_url", "category", "author", "comment_idx", "sort_idx",
			"primary_image", "unread", "keep", "in_use"};

	private static RSSDB instance;

	private final Context ctx;

	/**
	 * Synchronized so that two threads calling it first at the same time get one helper. Only the
	 * first ctx is used, and only as its application context.
	 */
	public static synchronized RSSDB getInstance(Context ctx) {
		if (instance == null) {
			instance = new RSSDB(ctx.getApplicationContext());
		}
		return instance;
	}

	private RSSDB(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		// Kept for the cache directory lookups in clearImageCache and checkImageCacheState.
		this.ctx = ctx;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Both ARTICLES and IMAGES are unique on (feed_id, url), the pair that articleExists and
		// getImageId look up. in_use defaults to 1 for articles but 0 for images.
		db.execSQL("CREATE TABLE ARTICLES (article_id INTEGER PRIMARY KEY AUTOINCREMENT, feed_id INTEGER NOT NULL, "
				+ "url TEXT NOT NULL, title TEXT, pub_date TEXT, article TEXT, text_only TEXT, comment_url TEXT, "
				+ "category TEXT, author TEXT, comment_idx TEXT, sort_idx INTEGER NOT NULL DEFAULT 0, "
				+ "primary_image INTEGER NOT NULL DEFAULT 0, unread INTEGER NOT NULL DEFAULT 1, "
				+ "keep INTEGER NOT NULL DEFAULT 0, in_use INTEGER NOT NULL DEFAULT 1, "
				+ "acknowledged INTEGER NOT NULL DEFAULT 0, UNIQUE (feed_id, url))");
		db.execSQL("CREATE TABLE IMAGES (image_id INTEGER PRIMARY KEY AUTOINCREMENT, feed_id INTEGER NOT NULL, "
				+ "url TEXT NOT NULL, cache_pending INTEGER NOT NULL DEFAULT 1, in_use INTEGER NOT NULL DEFAULT 0, "
				+ "UNIQUE (feed_id, url))");
		// One row per comment feed, keyed by its feed id, so setLastCommentIdxFor can replace it
		// through the primary key.
		db.execSQL("CREATE TABLE COMMENT_FEEDS (feed_id INTEGER PRIMARY KEY, last_comment_idx TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Whatever the old and new versions are, the tables are dropped rather than migrated, and
		// onCreate rebuilds them empty.
		db.execSQL("DROP TABLE IF EXISTS ARTICLES");
		db.execSQL("DROP TABLE IF EXISTS IMAGES");
		db.execSQL("DROP TABLE IF EXISTS COMMENT_FEEDS");
		onCreate(db);
	}

	private SQLiteDatabase db() {
		// SQLiteOpenHelper hands back the same open database on later calls, so every method here
		// shares one connection and its thread-bound transactions.
		return getWritableDatabase();
	}

	private static String[] args(Object... values) {
		String[] a = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// String.valueOf gives the text for each ? placeholder. For example, args(5, 7) gives
			// {"5", "7"}. A null becomes the text "null", not SQL NULL.
			a[i] = String.valueOf(values[i]);
		}
		return a;
	}

	/**
	 * Returns the first column of the first row as an int, or def when there is no row.
	 */
	private int queryInt(String sql, String[] selectionArgs, int def) {
		Cursor c = db().rawQuery(sql, selectionArgs);
		try {
			// Only the first row is read. A count(*) query always returns a row, so only the id
			// lookups ever fall back to def.
			return c.moveToFirst() ? c.getInt(0) : def;
		} finally {
			c.close();
		}
	}

	//--------------------------------------------------------------------------------------
	//  Transactions
	//--------------------------------------------------------------------------------------

	/**
	 * Transactions are SQLiteDatabase's own, which belong to the calling thread. The end and the
	 * mark act only when the calling thread has a transaction open, so surplus ends do nothing.
	 */
	public void startTransaction() {
		// Nested calls on one thread join the outer transaction. The final end commits only if
		// every level was marked successful.
		db().beginTransaction();
	}

	public void setTransactionSuccessful() {
		SQLiteDatabase db = db();
		if (db.inTransaction()) {
			// SQLiteDatabase throws if a level is marked twice, so each start should get at most
			// one mark.
			db.setTransactionSuccessful();
		}
	}

	public void endTransaction() {
		SQLiteDatabase db = db();
		if (db.inTransaction()) {
			// A level that ends without a mark makes the whole outer transaction roll back at its
			// final end.
			db.endTransaction();
		}
	}

	//--------------------------------------------------------------------------------------
	//  Articles
	//--------------------------------------------------------------------------------------

	public int insertorUpdateArticle(Article a) {
		return insertorUpdateArticle(a, false);
	}

	/**
	 * Returns 1 when a new row was inserted and 0 when the row of the same feed and url was
	 * updated. With useFlags, unread and in_use come from the article; otherwise a new row is
	 * unread, and in_use is always set.
	 */
	public int insertorUpdateArticle(Article a, boolean useFlags) {
		// a.url must not be null. Its text is half of the (feed_id, url) key.
		String url = a.url.toString();
		ContentValues cv = new ContentValues();
		cv.put("feed_id", a.feedId);
		cv.put("url", url);
		cv.put("title", a.title);
		cv.put("pub_date", a.pubDate);
		cv.put("article", a.article);
		cv.put("text_only", a.textOnly);
		cv.put("comment_url", a.commentURL);
		cv.put("category", a.category);
		cv.put("author", a.author);
		cv.put("comment_idx", a.commentIdx);
		cv.put("sort_idx", a.sortidx);
		cv.put("primary_image", a.primaryImage);
		// Without useFlags, every write, insert or update, sets in_use to 1. The sweep of
		// markAllUnused followed by DeleteUnused relies on this.
		cv.put("in_use", useFlags ? a.inUse : 1);
		// unread is put only with useFlags, so a plain update leaves the stored read state as it
		// was.
		if (useFlags) {
			cv.put("unread", a.unread);
		}

		SQLiteDatabase db = db();
		// The lookup and the write share one transaction, so no other thread's insert can come
		// between them on the shared connection. Without it, a second insert of the same feed and
		// url would break the UNIQUE constraint and throw from insertOrThrow.
		db.beginTransaction();
		try {
			int result;
			// 0 means no row, because AUTOINCREMENT ids start at 1.
			int articleId = articleExists(a.feedId, url);
			if (articleId == 0) {
				if (!useFlags) {
					cv.put("unread", 1);
				}
				// keep and acknowledged are set only on insert, so an update never un-keeps or
				// un-acknowledges a row.
				cv.put("keep", 0);
				cv.put("acknowledged", 0);
				db.insertOrThrow(ARTICLES, null, cv);
				result = 1;
			} else {
				db.update(ARTICLES, cv, "article_id = ?", args(articleId));
				result = 0;
			}
			db.setTransactionSuccessful();
			return result;
		} finally {
			db.endTransaction();
		}
	}

	public int articleExists(int feedId, String url) {
		return queryInt("SELECT article_id FROM ARTICLES WHERE feed_id = ? AND url = ?", args(feedId, url), 0);
	}

	public List<Article> getArticles(Context ctx, int feedId, boolean fillDisplayFields, String limit) {
		return queryArticles(ctx, "feed_id = ?", args(feedId), fillDisplayFields, limit);
	}

	public List<Article> getArticles(Context ctx, String where, String[] whereArgs, boolean fillDisplayFields, String limit) {
		return queryArticles(ctx, where, whereArgs, fillDisplayFields, limit);
	}

	private List<Article> queryArticles(Context ctx, String where, String[] whereArgs, boolean fillDisplayFields, String limit) {
		List<Article> articles = new ArrayList<Article>();
		// limit is SQLite LIMIT text such as "20", or null for all rows. Rows come back in ORDER,
		// newest first.
		Cursor c = db().query(ARTICLES, ARTICLE_COLUMNS, where, whereArgs, null, null, ORDER, limit);
		try {
			while (c.moveToNext()) {
				Article a = new Article();
				a.articleId = c.getInt(0);
				a.feedId = c.getInt(1);
				try {
					a.url = new URL(c.getString(2));
				} catch (MalformedURLException e) {
					a.url = null;
				}
				a.title = c.getString(3);
				a.pubDate = c.getString(4);
				a.article = c.getString(5);
				a.textOnly = c.getString(6);
				a.commentURL = c.getString(7);
				a.category = c.getString(8);
				a.author = c.getString(9);
				a.commentIdx = c.getString(10);
				// getString of an integer value gives its decimal text, so sortidx comes back as
				// the string that was put.
				a.sortidx = c.getString(11);
				a.primaryImage = c.getInt(12);
				a.unread = c.getInt(13);
				a.keep = c.getInt(14);
				a.inUse = c.getInt(15);
				articles.add(a);
			}
		} finally {
			c.close();
		}
		// Display fields are filled in a second pass, after the cursor is closed. A thumbnail is
		// looked for only when primary_image is positive, and clearImageCache zeroes that column
		// on every article.
		if (fillDisplayFields) {
			for (Article a : articles) {
				a.setNiceDates(ctx);
				a.thumbExists = a.primaryImage > 0 && ImageProvider.thumbnailExists(ctx, a.articleId);
			}
		}
		return articles;
	}

	/**
	 * For a comment feed, the feed id of the article the comments belong to; otherwise 0.
	 */
	public int getParentFeedId(int feedId) {
		// A comment feed id is COMMENT_FEED_OFFSET plus an article id; ids below the offset are
		// regular feeds. For example, feed offset+42 maps to article 42, and the result is that
		// article's feed_id, or 0 if the article is gone.
		if (feedId < AppInfo.COMMENT_FEED_OFFSET) {
			return 0;
		}
		return queryInt("SELECT feed_id FROM ARTICLES WHERE article_id = ?", args(feedId - AppInfo.COMMENT_FEED_OFFSET), 0);
	}

	public String getLastCommentIdxFor(int feedId) {
		Cursor c = db().rawQuery("SELECT last_comment_idx FROM COMMENT_FEEDS WHERE feed_id = ?", args(feedId));
		try {
			// An empty string means this comment feed has no stored position yet.
			return c.moveToFirst() ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}

	public void setLastCommentIdxFor(int feedId, String idx) {
		ContentValues cv = new ContentValues();
		cv.put("feed_id", feedId);
		cv.put("last_comment_idx", idx);
		// CONFLICT_REPLACE on the feed_id primary key overwrites the earlier index.
		db().insertWithOnConflict(COMMENT_FEEDS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void markAllUnused(int feedId) {
		ContentValues cv = new ContentValues();
		cv.put("in_use", 0);
		// This is the first step of the sweep: rows that no later write sets back to in_use 1 are
		// removed by DeleteUnused.
		db().update(ARTICLES, cv, "feed_id = ?", args(feedId));
	}

	public void DeleteUnused(int feedId) {
		// Rows marked keep survive even after the feed stops listing them.
		db().delete(ARTICLES, "feed_id = ? AND in_use = 0 AND keep = 0", args(feedId));
	}

	/**
	 * Removes every row of the comment feed and its last comment index.
	 */
	public void deleteFeed(int feedId) {
		SQLiteDatabase db = db();
		// Both deletes commit or roll back together.
		db.beginTransaction();
		try {
			db.delete(ARTICLES, "feed_id = ?", args(feedId));
			db.delete(COMMENT_FEEDS, "feed_id = ?", args(feedId));
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void setArticleFlag(int feedId, int articleId, String column, int value) {
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		// The feed id is matched as well, so an article id paired with the wrong feed changes
		// nothing.
		db().update(ARTICLES, cv, "feed_id = ? AND article_id = ?", args(feedId, articleId));
	}

	public void markArticleRead(int feedId, int articleId) {
		setArticleFlag(feedId, articleId, "unread", 0);
	}

	public void markArticleUnread(int feedId, int articleId) {
		setArticleFlag(feedId, articleId, "unread", 1);
	}

	public void markArticleKeep(int feedId, int articleId) {
		setArticleFlag(feedId, articleId, "keep", 1);
	}

	public void markArticleUnkeep(int feedId, int articleId) {
		setArticleFlag(feedId, articleId, "keep", 0);
	}

	public void markAllRead(int feedId) {
		ContentValues cv = new ContentValues();
		cv.put("unread", 0);
		db().update(ARTICLES, cv, "feed_id = ?", args(feedId));
	}

	public void acknowledgeAllArticles() {
		ContentValues cv = new ContentValues();
		cv.put("acknowledged", 1);
		// Every row is marked, comment feeds included. Since only inserts reset the flag, the
		// notification counts then cover only rows added afterwards.
		db().update(ARTICLES, cv, null, null);
	}

	public int getUnreadCount(int feedId) {
		return queryInt("SELECT count(*) FROM ARTICLES WHERE feed_id = ? AND unread = 1", args(feedId), 0);
	}

	/**
	 * Unread rows not yet covered by a notification or an app open, over the regular feeds.
	 */
	public int getNotificationUnread() {
		// feed_id below the offset keeps comment feed rows out of the total.
		return queryInt("SELECT count(*) FROM ARTICLES WHERE feed_id < ? AND unread = 1 AND acknowledged = 0",
				args(AppInfo.COMMENT_FEED_OFFSET), 0);
	}

	public int getNotificationUnread(int feedId) {
		return queryInt("SELECT count(*) FROM ARTICLES WHERE feed_id = ? AND unread = 1 AND acknowledged = 0",
				args(feedId), 0);
	}

	/**
	 * Deletes the first row of the feed in the order of getArticles.
	 */
	public void deleteLatestBlog(int feedId) {
		// The subquery picks one article_id by the list order, and the outer delete matches only
		// that id. On an empty feed the subquery yields NULL, which matches no row, so nothing is
		// deleted.
		db().delete(ARTICLES, "article_id = (SELECT article_id FROM ARTICLES WHERE feed_id = ? ORDER BY "
				+ ORDER + " LIMIT 1)", args(feedId));
	}

	public void deleteBlog(int feedId) {
		db().delete(ARTICLES, "feed_id = ?", args(feedId));
	}

	/**
	 * One line per row, columns separated by " | ", after a header line of column names. Errors
	 * come back as text.
	 */
	public String dumpQuery(String sql) {
		StringBuilder sb = new StringBuilder();
		try {
			// The SQL runs as given, with no arguments. Any failure, rawQuery's included, is
			// caught, and its text is appended after whatever had been written.
			Cursor c = db().rawQuery(sql, null);
			try {
				String[] names = c.getColumnNames();
				for (int i = 0; i < names.length; i++) {
					sb.append(i > 0 ? " | " : "").append(names[i]);
				}
				sb.append("\n");
				while (c.moveToNext()) {
					for (int i = 0; i < c.getColumnCount(); i++) {
						// A NULL column is appended as the text "null".
						sb.append(i > 0 ? " | " : "").append(c.getString(i));
					}
					sb.append("\n");
				}
			} finally {
				c.close();
			}
		} catch (Exception e) {
			sb.append(e.toString());
		}
		return sb.toString();
	}

	//--------------------------------------------------------------------------------------
	//  Images and MP3s
	//--------------------------------------------------------------------------------------

	public int getImageId(int feedId, String url) {
		// -1 marks a missing row, since ids start at 1; preCacheImage tests for a negative id.
		return queryInt("SELECT image_id FROM IMAGES WHERE feed_id = ? AND url = ?", args(feedId, url), -1);
	}

	/**
	 * Registers the url for download and returns its image id, or the existing id.
	 */
	public int preCacheImage(int feedId, String url) {
		SQLiteDatabase db = db();
		// The lookup and the insert share one transaction, so a second caller with the same feed
		// and url gets the existing id instead of a UNIQUE failure.
		db.beginTransaction();
		try {
			int imageId = getImageId(feedId, url);
			if (imageId < 0) {
				ContentValues cv = new ContentValues();
				cv.put("feed_id", feedId);
				cv.put("url", url);
				cv.put("cache_pending", 1);
				cv.put("in_use", 0);
				// The row id that insertOrThrow returns is image_id, because image_id is the
				// INTEGER PRIMARY KEY.
				imageId = (int) db.insertOrThrow(IMAGES, null, cv);
			}
			db.setTransactionSuccessful();
			return imageId;
		} finally {
			db.endTransaction();
		}
	}

	public String getImageURI(int imageId) {
		return ImageProvider.getImageURI(imageId);
	}

	public String getMP3URI(int mp3Id) {
		// For example, id 7 gives the content uri followed by "/mp3/7".
		return ImageProvider.CONTENT_URI.toString() + "/mp3/" + mp3Id;
	}

	public List<Image> getPreCacheImages(int feedId) {
		List<Image> images = new ArrayList<Image>();
		// Rows come in image_id order, the order in which they were registered.
		Cursor c = db().query(IMAGES, new String[] {"image_id", "feed_id", "url", "cache_pending", "in_use"},
				"feed_id = ? AND cache_pending = 1", args(feedId), null, null, "image_id");
		try {
			while (c.moveToNext()) {
				Image i = new Image();
				i.imageId = c.getInt(0);
				i.feedId = c.getInt(1);
				i.url = c.getString(2);
				i.cachePending = c.getInt(3);
				i.inUse = c.getInt(4);
				images.add(i);
			}
		} finally {
			c.close();
		}
		return images;
	}

	private void setImageFlag(int feedId, String url, String column, int value) {
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		db().update(IMAGES, cv, "feed_id = ? AND url = ?", args(feedId, url));
	}

	public void cacheImage(int feedId, String url) {
		// Clearing cache_pending drops the url from getPreCacheImages. checkImageCacheState sets
		// it back to 1 if the file later goes missing.
		setImageFlag(feedId, url, "cache_pending", 0);
	}

	public void markImageUsed(int feedId, String url) {
		setImageFlag(feedId, url, "in_use", 1);
	}

	public boolean existsImage(int imageId) {
		return queryInt("SELECT count(*) FROM IMAGES WHERE image_id = ?", args(imageId), 0) > 0;
	}

	/**
	 * Forgets all cached media: the image rows, the articles' primary images and the cache files
	 * in the SD cache directory.
	 */
	public void clearImageCache() {
		SQLiteDatabase db = db();
		// Rows are removed first, in one transaction. Zeroing primary_image stops queryArticles
		// from looking for thumbnails.
		db.beginTransaction();
		try {
			db.delete(IMAGES, null, null);
			ContentValues cv = new ContentValues();
			cv.put("primary_image", 0);
			db.update(ARTICLES, cv, null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		String dir = ImageProvider.getCacheDir(ctx, true);
		// With no directory the file pass is skipped, and the files stay while their rows are
		// gone.
		if (dir != null) {
			File[] files = new File(dir).listFiles();
			if (files != null) {
				for (File file : files) {
					String name = file.getName();
					// Only files that match these name patterns are removed: image_5.jpg is
					// deleted, but image_5.png is kept.
					if ((name.startsWith("image_") && name.endsWith(".jpg"))
							|| (name.startsWith("thumb_") && name.endsWith(".jpg"))
							|| (name.startsWith("arseblog_") && name.endsWith(".mp3"))) {
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Marks cached rows whose file is gone for download again, and deletes image and thumbnail
	 * files that no row refers to.
	 */
	public void checkImageCacheState() {
		// With no cache directory, the method returns before reading any row or file.
		if (ImageProvider.getCacheDir(ctx) == null) {
			return;
		}
		SQLiteDatabase db = db();

		Set<Integer> imageIds = new HashSet<Integer>();
		List<Integer> missing = new ArrayList<Integer>();
		Cursor c = db.query(IMAGES, new String[] {"image_id", "url", "cache_pending"}, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				int imageId = c.getInt(0);
				String url = c.getString(1);
				imageIds.add(imageId);
				// Only cached rows are checked, since pending rows have no file yet. A url ending
				// in .mp3 picks the MP3 path for the id; any other ending picks the image path.
				if (c.getInt(2) == 0) {
					String path = url.endsWith(".mp3") ? ImageProvider.getMP3FilePath(ctx, imageId)
							: ImageProvider.getImageFilePath(ctx, imageId);
					if (!new File(path).exists()) {
						missing.add(imageId);
					}
				}
			}
		} finally {
			c.close();
		}
		// The flags are written after the cursor is closed, so the table is not changed while it
		// is being read.
		for (Integer imageId : missing) {
			ContentValues cv = new ContentValues();
			cv.put("cache_pending", 1);
			db.update(IMAGES, cv, "image_id = ?", args(imageId));
		}

		// Image files are matched by id against every row, pending or cached, and a file whose id
		// has no row is deleted.
		List<Integer> fileIds = ImageCacher.getCacheIds(ctx, ImageCacher.IMAGE_TYPE.IMAGE);
		if (fileIds != null) {
			for (Integer imageId : fileIds) {
				if (!imageIds.contains(imageId)) {
					ImageProvider.deleteImage(ctx, imageId);
				}
			}
		}

		// Thumbnails are keyed by article id, so they are checked against the ARTICLES ids. For
		// example, after deleteBlog removes article 42, the thumbnail with id 42 is deleted here.
		Set<Integer> articleIds = new HashSet<Integer>();
		c = db.rawQuery("SELECT article_id FROM ARTICLES", null);
		try {
			while (c.moveToNext()) {
				articleIds.add(c.getInt(0));
			}
		} finally {
			c.close();
		}
		List<Integer> thumbIds = ImageCacher.getCacheIds(ctx, ImageCacher.IMAGE_TYPE.THUMBNAIL);
		if (thumbIds != null) {
			for (Integer articleId : thumbIds) {
				if (!articleIds.contains(articleId)) {
					ImageProvider.deleteThumbnail(ctx, articleId);
				}
			}
		}
	}
}

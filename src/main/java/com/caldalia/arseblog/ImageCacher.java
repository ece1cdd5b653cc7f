/*
 * Rewrites article HTML so that image and MP3 links point at local cached copies, downloads queued
 * media into the cache directory, and makes scaled JPEG thumbnails from cached images. Work comes
 * in prepare, count and per-index calls: prepareThumbnailImages or prepareCacheImages loads a list
 * from RSSDB into a field, the matching count method reports its size, and thumbnail or cacheImage
 * handles one entry. The prepare call must come first, because the per-index methods read the
 * field with no null check. Static helpers move cache files between the SD and internal cache
 * directories and read numeric ids back out of cached file names.
 */
package com.caldalia.arseblog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageCacher {

	/**
	 * Used for every RSSDB lookup and every cache path, so it must be valid for the whole life of
	 * the cacher.
	 */
	Context ctx;

	/**
	 * Picks which file-name filter getCacheIds applies.
	 */
	public enum IMAGE_TYPE {IMAGE, MP3, THUMBNAIL};

	/**
	 * Null until prepareCacheImages runs, which getCacheImageCount reports as 0.
	 */
	private List<Image>   images;
	/**
	 * Null until prepareThumbnailImages runs, which getThumbnailCount reports as 0.
	 */
	private List<Article> articles;

	public ImageCacher( Context ctx ) {
		this.ctx = ctx;
	}


	//--------------------------------------------------------------------------------------
	//  Thumbnails
	//--------------------------------------------------------------------------------------

	public void prepareThumbnailImages( int feedId ) {
		// Selects this feed's articles that have a primary image, with the feed id joined straight
		// into the SQL condition.
		articles = RSSDB.getInstance(ctx).getArticles(ctx, "primary_image > 0 AND feed_id = "+feedId, null, true, "");
	}

	public int getThumbnailCount() {
		return articles != null ? articles.size() : 0;
	}

	public void thumbnail( int index ) {
		Article a = articles.get(index);
		// Skips articles with no primary image and those whose thumbExists flag is already set.
		if ((a.primaryImage != 0) && (! a.thumbExists )){
			thumbnailImage(a.primaryImage, a.articleId);
		}
	}

	private void thumbnailImage( int imageId, int articleId ) {
		// Reads the full-size file keyed by image id and writes a thumbnail keyed by article id.
		String filename = ImageProvider.getImageFilePath(ctx, imageId);
		//if image file exists, resize it, and write to disk
		try{
			// decodeFile returns null for a missing or undecodable file rather than throwing, so
			// such images are skipped silently.
			Bitmap imgF = BitmapFactory.decodeFile(filename);
			if (imgF != null) {
				int width = imgF.getWidth();
				int height = imgF.getHeight();
				// The target is a fixed 300x150 and the aspect ratio is not kept: a 600x600 image
				// scales by 0.5 across and 0.25 down.
				int newWidth = 300;
				int newHeight = 150;

				// calculate the scale
				float scaleWidth = ((float) newWidth) / width;
				// The float cast is needed, because integer division 150/600 would give a scale of
				// 0.
				float scaleHeight = ((float) newHeight) / height;

				// createa matrix for the manipulation
				Matrix matrix = new Matrix();
				// resize the bit map
				matrix.postScale(scaleWidth, scaleHeight);

				// recreate the new Bitmap
				Bitmap resizedImg = Bitmap.createBitmap(imgF, 0, 0, width, height, matrix, true);
				// write out as thumbfilename

				if (resizedImg != null) {
					String thumbFilename = ImageProvider.getThumbFilePath(ctx, articleId);
					FileOutputStream out = new FileOutputStream(thumbFilename);
					if (out != null) {
						// JPEG at quality 90, whatever format the source was.
						resizedImg.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.close();
					}
				}
			}
		} catch (FileNotFoundException e) {
			Log.e(AppInfo.TAG, "Cannot locate file "+filename);
		}
		catch (IOException e) {
			Log.e(AppInfo.TAG, "Other Exception "+filename);
		}
	}


	//--------------------------------------------------------------------------------------
	//  Pre caching
	//--------------------------------------------------------------------------------------

	public void analyseImages( Article a ) {
		// Does nothing unless the article has a body and caching to SD is switched on.
		if (a.article == null || ! ArseblogAppPreferences.cacheToSD ) return;
		StringBuffer myStringBuffer = new StringBuffer();
		int primaryImageId = 0;
		boolean firstTime = true;
		// Group 1 captures a src ending in .jpg, .png or .gif (case-sensitive); the whole tag is
		// later replaced by a bare img tag, so its other attributes are dropped.
		Pattern myPattern = Pattern.compile("<img[^>]*src=\"([^\"]*\\.(jpg|png|gif))\"[^>]*>");
		Matcher myMatcher = myPattern.matcher(a.article);
		while (myMatcher.find()) {
			String newURL;
			String imgUrl = myMatcher.group(1);

			// file: URLs are already local; they stay unchanged and can never become the primary
			// image.
			if (! imgUrl.startsWith("file:")) {
				int imageId = RSSDB.getInstance(ctx).getImageId(a.feedId, imgUrl);

				// A negative id means RSSDB does not know this URL yet, so preCacheImage registers
				// it and returns a new id.
				if (imageId < 0 ) {
					imageId = RSSDB.getInstance(ctx).preCacheImage(a.feedId, imgUrl);
				}
				newURL = RSSDB.getInstance(ctx).getImageURI(imageId);
				// The first remote image becomes the primary; if there is none, primaryImage ends
				// as 0.
				if ( firstTime ) {
					primaryImageId = imageId;
				}
				firstTime = false;
			} else {
				newURL = imgUrl;
			}
			myMatcher.appendReplacement(myStringBuffer, "<img src=\""+newURL+"\">");
		}
		// Copies the HTML after the last match; without it the rest of the article would be lost.
		myMatcher.appendTail(myStringBuffer);
		// Always overwritten, so a body with no remote images resets the primary image to 0.
		a.primaryImage = primaryImageId;
		a.article = myStringBuffer.toString();
	}

	public void analyseMP3s( Article a ) {
		if (a.article == null || ! ArseblogAppPreferences.cacheToSD ) return;
		StringBuffer myStringBuffer = new StringBuffer();
		// Only the opening anchor tag is replaced; the link text and closing tag stay as they
		// were.
		Pattern myPattern = Pattern.compile("<a[^>]*href=\"([^\"]*\\.mp3)\"[^>]*>");
		Matcher myMatcher = myPattern.matcher(a.article);
		while (myMatcher.find()) {
			String newURL;
			String mp3URL = myMatcher.group(1);
			// MP3 URLs are registered in the same table as images, through the same lookup and
			// pre-cache calls.
			int mp3Id = RSSDB.getInstance(ctx).getImageId(a.feedId, mp3URL);
			if ( mp3Id < 0 ) {
				mp3Id = RSSDB.getInstance(ctx).preCacheImage(a.feedId, mp3URL);
			}
			newURL = RSSDB.getInstance(ctx).getMP3URI(mp3Id);
			// The link becomes the arsecast: scheme joined to the local file path, e.g.
			// "arsecast:/" plus the cache dir plus "/arseblog_7.mp3".
			newURL = "arsecast:/"+ImageProvider.getMP3FilePath(ctx, mp3Id);
			myMatcher.appendReplacement(myStringBuffer, "<a href=\""+newURL+"\">");
		}
		myMatcher.appendTail(myStringBuffer);
		a.article = myStringBuffer.toString();
	}

	public int getCacheImageCount() {
		return images != null ? images.size() : 0;
	}

	public void prepareCacheImages( int feedId ) {
		images = RSSDB.getInstance(ctx).getPreCacheImages( feedId );
	}

	/**
	 * baseProgress and oneUnit pass through to scale this download's share of the overall
	 * progress.
	 */
	public void cacheImage( int feedId, int index, ProgressCallback pc, double baseProgress, double oneUnit ) {
		Image i = images.get(index);
		downloadAndCacheImage(feedId, i.url, pc, baseProgress, oneUnit);
	}

	/**
	 * Returns the image id once the file is fully written and recorded, or 0 on any failure.
	 */
	private int downloadAndCacheImage(int feedId, String imgurl, ProgressCallback pc, double baseProgress, double oneWorkUnit ) {
		try {
			String filename;
			FileOutputStream fos = null;
			int imageId = RSSDB.getInstance(ctx).getImageId (feedId, imgurl);
			// A .mp3 suffix picks the arseblog_ MP3 name; anything else is saved as
			// image_<id>.jpg.
			if (imgurl.endsWith(".mp3")) {
				filename = ImageProvider.getMP3FilePath(ctx, imageId);
			} else {
				filename = ImageProvider.getImageFilePath(ctx, imageId);
			}

			int current = 0;
			int total = 0;
			byte[] buffer = new byte[8192];

			double progress;
			double oldProgress =0;
			try {
				// The output file is opened before connecting, so if it cannot be created no
				// network request is made.
				fos = new FileOutputStream(filename);
			} catch (Exception e) {
				Log.e(AppInfo.TAG, "Failed to create file "+filename);
				e.printStackTrace();
				return 0;
			}

			URL url=new URL(imgurl);
			URLConnection ucon = url.openConnection();
			// getContentLength gives -1 when the server sends no length, and then no progress is
			// published.
			double imageLen = ucon.getContentLength();
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is, 8192);

			while ((current = bis.read(buffer)) != -1) {
				total += current;
				fos.write(buffer, 0, current);
				if (imageLen != -1) {
					// With oneWorkUnit 10, baseProgress 40 and 500 of 1000 bytes read, this gives
					// 45; truncating to int means a callback fires only when the whole number
					// changes.
					progress = (int) (( oneWorkUnit * total) / imageLen + baseProgress);
					if ( progress != oldProgress ) {
						pc.callbackPublishProgress(UpdateService.MSG_PROGRESS_GET_IMAGE_SUB, (int)progress, 0, 0);
						oldProgress = progress;
					}
				}
			}

			buffer = null;
			bis.close();
			is.close();
			fos.close();
			if (imgurl.endsWith(".mp3")) {
				File f = new File(filename);
				// The scanner connects in its constructor and scans the file in its connection
				// callback, so the MP3 reaches the media library.
				new SingleMediaScanner(ctx, f);
			}

			// The image is marked cached and used only after the whole stream has been written.
			RSSDB.getInstance(ctx).cacheImage(feedId, imgurl);
			RSSDB.getInstance(ctx).markImageUsed(feedId, imgurl);

			return RSSDB.getInstance(ctx).getImageId(feedId, imgurl);

		} catch (Exception e) {
			// Any exception from the connection, the reads or RSSDB ends here and the method
			// returns 0.
			Log.e(AppInfo.TAG, "Failed To Cache Media "+imgurl+"\n"+e.toString());
			}
		return 0;
	}


	//--------------------------------------------------------------------------------------
	//  File Management
	//--------------------------------------------------------------------------------------
	private static boolean copyfile(String srFile, String dtFile){
		// Returns true only once the whole copy is done; both streams are closed by
		// try-with-resources, and any IO exception becomes false.
		try{
			File f1 = new File(srFile);
			File f2 = new File(dtFile);
			//For Overwrite the file.
			try (InputStream in = new FileInputStream(f1);
					OutputStream out = new FileOutputStream(f2)) {

				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0){
					out.write(buf, 0, len);
				}
			}
			System.out.println("File copied.");
			return true;
		}
		catch(FileNotFoundException ex){}
		catch(IOException e){}
		return false;
	}


	/**
	 * moveFromSD true copies from the SD cache to the internal cache, false the other way.
	 */
	public static void moveAllCacheImages(Context ctx, boolean moveFromSD) {
		String dir = ImageProvider.getCacheDir(ctx, moveFromSD);
		String toDir = ImageProvider.getCacheDir(ctx, ! moveFromSD);
		File cacheDir = new File( dir );
		File destDir = new File( toDir );

		if (! destDir.exists() ) {
			destDir.mkdirs();
		}

		// listFiles returns null when the directory is missing or unreadable, and then nothing is
		// moved.
		File [] files = cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				// do not copy mp3
				if (file.getName().endsWith(".mp3") && moveFromSD ) {
					// MP3s leaving SD are deleted rather than copied into internal storage.
					file.delete();
				} else if (file.getName().endsWith(".jpg") || file.getName().endsWith(".gif") || file.getName().endsWith(".png") || (file.getName().endsWith(".mp3"))) {
					// the source goes only once its copy is written
					if (copyfile(file.getPath(), toDir+"/"+file.getName()))
						file.delete();
				}
			}
		}
	}

	/**
	 * Returns null when there is no cache directory or it cannot be listed, otherwise a list that
	 * may be empty.
	 */
	public static List<Integer> getCacheIds(Context ctx, IMAGE_TYPE type) {
		List<Integer> imageIds = null;

		String cacheDirName = ImageProvider.getCacheDir( ctx );
		if (cacheDirName != null) {
			File cacheDir = new File( cacheDirName );

			File [] files = cacheDir.listFiles();
			if (files != null) {
				imageIds = new ArrayList<Integer>();
				for (File file : files) {
					String fname = file.getName();
					// only files whose extension and prefix fit the requested type
					if ((fname.endsWith(".jpg") || fname.endsWith(".gif") || fname.endsWith(".png") || ((type != IMAGE_TYPE.IMAGE) && (type != IMAGE_TYPE.THUMBNAIL)))
							&& (fname.startsWith("image") || (type != IMAGE_TYPE.IMAGE))
							&& (fname.startsWith("thumb") || (type != IMAGE_TYPE.THUMBNAIL))
							&& (fname.endsWith(".mp3") || (type != IMAGE_TYPE.MP3))) {
						// The id lies between the first underscore and the next dot:
						// "image_42.jpg" gives 42 and "arseblog_7.mp3" gives 7; no underscore
						// makes startPos 0, and the file is skipped.
						int startPos = fname.indexOf("_") + 1;
						int endPos = fname.indexOf(".", startPos);
						if ((startPos != 0) && (endPos != 0) && (endPos >= startPos)) {
							// A non-numeric middle such as "image_x.jpg" throws
							// NumberFormatException out of this method.
							int imageId = Integer.parseInt (fname.substring(startPos, endPos));
							imageIds.add(imageId);
						}
					}
				}
			}
		}
		return imageIds;
	}

	/**
	 * Holds one connection for one file and disconnects once that file's scan completes.
	 */
	private class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection mMs;
		private File mFile;

		public SingleMediaScanner(Context context, File f) {
			mFile = f;
			mMs = new MediaScannerConnection(context, this);
			// connect is asynchronous; the scan is started only in onMediaScannerConnected.
			mMs.connect();
		}

		public void onMediaScannerConnected() {
			mMs.scanFile(mFile.getAbsolutePath(), null);
		}

		public void onScanCompleted(String path, Uri uri) {
			mMs.disconnect();
		}

	}

}

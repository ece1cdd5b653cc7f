/*
 * Serves cached images, thumbnails and MP3s from the cache directory through content URIs, and
 * builds every cache file name and path. Files are named image_<id>.jpg, thumb_<articleId>.jpg and
 * arseblog_<id>.mp3 under a directory picked by the cacheToSD preference. openFile maps a URI back
 * to a file through the same name helpers, so links written into articles resolve to the files the
 * cacher saved. Files are only read: query, insert, update and delete do nothing.
 */
package com.caldalia.arseblog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;

public class ImageProvider extends ContentProvider {

	/**
	 * Match codes returned by sUriMatcher for the three URI paths.
	 */
	private static final int IMAGE = 2;
	private static final int THUMBNAIL = 3;
	private static final int MP3 = 4;
	public static final String AUTHORITY = "com.caldalia.arseblog.provider.imageprovider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	private static final UriMatcher sUriMatcher;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// "#" matches only a numeric segment, so non-numeric ids fall to the no-match branch.
		sUriMatcher.addURI(AUTHORITY, "image/#", IMAGE);
		sUriMatcher.addURI(AUTHORITY, "thumb/#", THUMBNAIL);
		sUriMatcher.addURI(AUTHORITY, "mp3/#", MP3);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	//--------------------------------------------------------------------------------------
	//  URI's
	//--------------------------------------------------------------------------------------

	public static String getImageURI(int imageId) {
		return CONTENT_URI.toString()+"/image/"+imageId;
	}

	public static String getThumbURI(int articleId) {
		return CONTENT_URI.toString()+"/thumb/"+articleId;
	}

	//--------------------------------------------------------------------------------------
	//  Cache test
	//--------------------------------------------------------------------------------------

	public static boolean imageExists(Context ctx, int imageId) {
		File f = new File(getImageFilePath(ctx, imageId));
		return f.exists();
	}

	public static boolean thumbnailExists(Context ctx, int articleId) {
		File f = new File(getThumbFilePath(ctx, articleId));
		return f.exists();
	}

	public static void deleteImage(Context ctx, int imageId) {
		File f = new File(getImageFilePath(ctx, imageId));
		f.delete();
	}

	public static void deleteThumbnail(Context ctx, int articleId) {
		File f = new File(getThumbFilePath(ctx, articleId));
		f.delete();
	}

	//--------------------------------------------------------------------------------------
	//  Files on SD card / Cache dir
	//--------------------------------------------------------------------------------------

	public static String getCacheDir( Context ctx ) {
		// The preference is read on every call, so every path follows the current cacheToSD
		// setting.
		return getCacheDir( ctx, ArseblogAppPreferences.cacheToSD );
	}

	/**
	 * The app's own cache dir when not caching to SD.
	 */
	public static String getCacheDir( Context ctx, boolean sdCache ) {
		// true uses the external location from Helper, false the app's internal cache directory.
		return sdCache ? Helper.getExtFileLocation(true) : ctx.getCacheDir().getPath();
	}

	public static String getImageNameOnly( int imageId ) {
		// Every cached image is named .jpg whatever format it was downloaded in.
		return "image_"+imageId+".jpg";
	}

	public static String getThumbNameOnly( int articleId ) {
		return "thumb_"+articleId+".jpg";
	}

	public static String getImageFilePath( Context ctx, int imageId ) {
		return getCacheDir( ctx ) + "/" + getImageNameOnly(imageId);
	}

	public static String getThumbFilePath( Context ctx, int articleId ) {
		return getCacheDir( ctx ) + "/" + getThumbNameOnly(articleId);
	}

	public static String getMP3NameOnly( int mp3Id ) {
		return "arseblog_"+mp3Id+".mp3";
	}

	public static String getMP3FilePath( Context ctx, int mp3Id ) {
		return getCacheDir( ctx ) + "/" + getMP3NameOnly(mp3Id);
	}

	//--------------------------------------------------------------------------------------
	//  ContentProvider
	//--------------------------------------------------------------------------------------


	@Override
	public ParcelFileDescriptor openFile (Uri uri, String mode) throws FileNotFoundException {

		URI fileUri = null;
		ParcelFileDescriptor parcel = null;
		String localFile = "";

		switch (sUriMatcher.match(uri)) {
		case IMAGE:
			// Path segments are [type, id], so index 1 is the numeric id.
			localFile = "/"+getImageNameOnly(Integer.parseInt(uri.getPathSegments().get(1)));
			break;
		case THUMBNAIL:
			localFile = "/"+getThumbNameOnly(Integer.parseInt(uri.getPathSegments().get(1)));
			break;
		case MP3:
			localFile = "/"+getMP3NameOnly(Integer.parseInt(uri.getPathSegments().get(1)));
			break;
		default:
			Helper.logE("failed to match in urimatcher ["+uri.getPath()+"]");
			// An unknown path fails the same way as a missing file.
			throw new FileNotFoundException();
		}

		// Resolved against the current cache directory, so a file saved under the other setting is
		// not found until moved.
		fileUri = URI.create("file://"+getCacheDir(getContext())+localFile);

		// Always opened read-only, whatever mode the caller asks for.
		parcel = ParcelFileDescriptor.open(new File (fileUri), ParcelFileDescriptor.MODE_READ_ONLY);
		return parcel;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// No table data is exposed; only openFile serves content.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		// Unmatched URIs get an empty string rather than null.
		String type ="";
		switch (sUriMatcher.match(uri)) {
		case IMAGE:
		case THUMBNAIL:
			type = "image/jpeg";
			break;
		case MP3:
			type = "audio/mpeg";
			break;
		}
		return type;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

}

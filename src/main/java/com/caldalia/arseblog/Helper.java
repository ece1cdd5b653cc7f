/*
 * Static helpers shared across the app: lazily loaded fonts, log calls under AppInfo.TAG,
 * orientation from the rotate preference, one analytics session, ad loading, asset reading, a
 * font-size scale and the external data directory. Fonts and the analytics session live in static
 * fields, so they are created once and reused for the life of the process. Callers pass a Context
 * so these can be built on first use.
 */
package com.caldalia.arseblog;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.Localytics.android.LocalyticsSession;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Helper {

	public static final String LOCALYTICS_LATEST_BLOG = "LATEST_BLOG";
	public static final String LOCALYTICS_NEW_LIVEBLOG = "NEW_LIVEBLOG";
	public static final String LOCALYTICS_BLOGROLL = "BLOGROLL";
	public static final String LOCALYTICS_SETTINGS = "SETTINGS";
	public static final String LOCALYTICS_HIDDEN_SETTINGS = "HIDDEN_SETTINGS";
	public static final String LOCALYTICS_COMMENTS = "COMMENTS";
	public static final String LOCALYTICS_ABOUT = "ABOUT";
	public static final String LOCALYTICS_ABOUTWEB = "ABOUTWEB";
	public static final String LOCALYTICS_DEBUG = "DEBUG";
	public static final String LOCALYTICS_EASTER = "EASTER";
	public static final String LOCALYTICS_EULA = "EULA";
	public static final String LOCALYTICS_RATE_ME = "RATE_ME";
	public static final String LOCALYTICS_FACEBOOK = "FACEBOOK";
	public static final String LOCALYTICS_VIEW_ARTICLE = "VIEW ARTICLE";
	private static final String LOCALYTICS_KEY = "YOUR_LOCALYTICS_APP_KEY";

	private static Method overridePendingTransition;
	private static Typeface condensedBold;
	private static Typeface lightItalic;
	private static Typeface regular;
	private static Typeface italic;
	private static Typeface boldItalic;
	private static Typeface bold;
	private static Typeface light;
	private static LocalyticsSession localyticsSession;

	/**
	 * Loads all seven OpenSans faces from assets in one pass. Each getter checks only bold, so a
	 * non-null bold means the whole set is loaded. A missing font file makes createFromAsset
	 * throw.
	 */
	public static void getTypefaces(Context ctx)
	{
		bold = Typeface.createFromAsset(ctx.getAssets(), "fonts/OpenSans-Bold.ttf");
		boldItalic = Typeface.createFromAsset(ctx.getAssets(),
                "fonts/OpenSans-BoldItalic.ttf");
		condensedBold = Typeface.createFromAsset(ctx.getAssets(),
		                "fonts/OpenSans-CondensedBold.ttf");
		italic = Typeface.createFromAsset(ctx.getAssets(),
                "fonts/OpenSans-Italic.ttf");
		light = Typeface.createFromAsset(ctx.getAssets(),
                "fonts/OpenSans-Light.ttf");
		lightItalic = Typeface.createFromAsset(ctx.getAssets(),
                "fonts/OpenSans-LightItalic.ttf");
		regular = Typeface.createFromAsset(ctx.getAssets(),
                "fonts/OpenSans-Regular.ttf");
	}

	public static Typeface getTypefaceLight(Context ctx) {
		if( bold == null )
			getTypefaces(ctx);

		return light;
	}

	public static Typeface getTypefaceRegulat(Context ctx) {
		if( bold == null )
			getTypefaces(ctx);

		return regular;
	}

	public static Typeface getTypefaceLightItalic(Context ctx) {
		if( bold == null )
			getTypefaces(ctx);

		return lightItalic;
	}

	public static Typeface getTypefaceBold(Context ctx) {
		if( bold == null )
			getTypefaces(ctx);

		return bold;
	}

	public static Typeface getTypefaceCondensedBold(Context ctx) {
		if( bold == null )
			getTypefaces(ctx);

		return condensedBold;
	}


	public static void logD(String logMessage, Exception e)
	{
		Log.d(AppInfo.TAG, logMessage, e);
	}
	/**
	 * The one-argument forms pass a null throwable, so only the message is logged.
	 */
	public static void logD(String logMessage)
	{
		logD(logMessage, null);
	}

	public static void logI(String logMessage, Exception e)
	{
		Log.i(AppInfo.TAG, logMessage, e);
	}
	public static void logI(String logMessage)
	{
		logI(logMessage, null);
	}

	public static void logE(String logMessage, Exception e)
	{
		Log.e(AppInfo.TAG, logMessage, e);
	}
	public static void logE(String logMessage)
	{
		logE(logMessage, null);
	}

	/**
	 * Only the ROTATE_MODE_* values change the orientation. Any other value leaves it as it is,
	 * and null throws.
	 */
	public static void setRotateMode(android.app.Activity a, String whatLandscape) {

		// set the orientation according to requested screen behaviour
		if( whatLandscape.equals(ArseblogAppPreferences.ROTATE_MODE_AUTO) )
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		if( whatLandscape.equals(ArseblogAppPreferences.ROTATE_MODE_PORTRAIT_ONLY) )
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if( whatLandscape.equals(ArseblogAppPreferences.ROTATE_MODE_LANDSCAPE_ONLY) )
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

	}

	/**
	 * Created with the first Context passed and then kept in a static field, so later calls ignore
	 * their Context argument.
	 */
	public static LocalyticsSession getLocalyticsSession(Context context)
	{
		if( Helper.localyticsSession == null )
			Helper.localyticsSession = new LocalyticsSession(context, LOCALYTICS_KEY);

		return localyticsSession;
	}

	public static void localyticsOpen(Context context)
	{
		getLocalyticsSession(context).open();
	}

	public static void localyticsTag(Context context, String tag)
	{
		getLocalyticsSession(context).tagEvent(tag);
	}

	/**
	 * Wraps the single parameter in a one-entry map for tagEvent.
	 */
	public static void localyticsTag(Context context, String tag, String param, String value)
	{
		Map<String, String> args = new HashMap<String, String>();
		args.put(param, value);
		getLocalyticsSession(context).tagEvent(tag, args);
	}

	public static void localyticsClose(Context context)
	{
		getLocalyticsSession(context).close();
	}

	public static void localyticsUpload(Context context)
	{
		getLocalyticsSession(context).upload();
	}

	public static String getAdId()
	{
		Date d = new Date();
		String adId;

		if( d.getSeconds() > 9999 )
			adId = "YOUR_AD_UNIT_ID_1";
		else
			adId = "YOUR_AD_UNIT_ID_2";

		return adId;
	}

	/**
	 * Only load ads if ad preference is false
	 */
	public static void loadAds( AdView v )
	{
		// INVISIBLE hides the ad view but keeps its space in the layout, unlike GONE.
		if( ArseblogAppPreferences.disableAds )
			v.setVisibility(View.INVISIBLE);
		else
			v.loadAd( new AdRequest() );
	}

	/**
	 * Closes the stream when it isn't null and ignores any IOException from close, for use in
	 * finally blocks.
	 */
	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}

	/**
	 * Reads the asset line by line and rejoins it with '\n', so every line, the last included,
	 * ends in a newline. Any IOException, including a missing asset, returns an empty string. The
	 * reader is closed either way, and closeStream skips it when open failed and in is still null.
	 */
	public static String readAsset(Activity activity, String asset) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open(asset)));
			StringBuilder buffer = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				buffer.append(line).append('\n');
			}
			return buffer.toString();
		} catch (IOException e) {
			return "";
		} finally {
			closeStream(in);
		}
	}

	/**
	 * Only the first character of the size counts, for example "L…" gives 1.3 and unknown values
	 * give 1.0. An empty size throws.
	 */
	public static float getFontEm(String fontSize) {
		float size;
		char firstSizeChar = fontSize.charAt(0);
		// Besides the documented cases, S gives 0.8, X gives 1.5 and 2 gives 1.8. Matching is
		// case-sensitive, so a lowercase first letter falls to the default 1.0.
		switch (firstSizeChar) {
		case 'S':
			size = 0.8f;
			break;
		case 'M':
			size = 1.0f;
			break;
		case 'L':
			size = 1.3f;
			break;
		case 'X':
			size = 1.5f;
			break;
		case '2':
			size = 1.8f;
			break;
		default:
			size = 1.0f;
			break;
		}
		return size;
	}

    /**
     * Returns the app's data directory on external storage without a trailing slash, or null when
     * storage isn't mounted. With tryToCreate it first makes the directory and an empty .nomedia
     * file. An IOException there is logged and returns null.
     */
    public static String getExtFileLocation(boolean tryToCreate)
    {
    	String state = Environment.getExternalStorageState();
    	String ret = null;
    	// loc records how far creation got and is printed only on failure. It starts at "1", adds
    	// "2" on entering, then "Y" or "N" only if mkdirs was tried, "3" before the .nomedia check
    	// and "4" before creating it. So "12N34" means mkdirs failed and createNewFile then threw.
    	String loc = "1";
		if( Environment.MEDIA_MOUNTED.equals(state) ) {
			String extDir = Environment.getExternalStorageDirectory() + "/data";
			extDir += "/com.caldalia.arseblog/";
			if( tryToCreate )
			{
				try {
					// Check the app directory exists 
	    			loc += "2";
					File f = new File( extDir );
					if( !f.exists() )
					{
						// A false result is only recorded in loc, and the code carries on to the
						// .nomedia step.
						boolean success = f.mkdirs();
						loc += (success) ? "Y" : "N";
					}

					// Check the .nomedia file exists
	    			loc += "3";
					File n = new File( extDir + ".nomedia" );
					if( !n.exists() )
					{
						loc += "4";
						n.createNewFile();
					}
				} catch( IOException e ){
					Helper.logE("Media Location Exception: " + loc + " - " + e.toString());
					Helper.logE("... Location: " + extDir);
					return ret;
				}
			}

			ret = Environment.getExternalStorageDirectory() + "/data/com.caldalia.arseblog";
		}

		return ret;
    }



}

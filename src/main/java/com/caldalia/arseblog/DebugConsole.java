/*
 * Debug screen built from a preference XML, where each item runs a diagnostic or reset action when
 * tapped. onCreate attaches a click listener to each preference key. The handlers call into the
 * database, the update scheduler and the stored preferences, then confirm with a toast. The
 * largest handler gathers screen, update-service, settings, time-zone, storage, database and
 * image-cache facts into one text report. It writes that report to a private file and offers it
 * through a send chooser as a content URI.
 */
package com.caldalia.arseblog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class DebugConsole extends PreferenceActivity {
	public static final int RESULT_FALSE = 1000;
	public static final int RESULT_TRUE = 1001;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.debug_console);
		Preference pf;

		// findPreference returns null when the key is absent from R.xml.debug_console, so every
		// key looked up here must exist in that XML or onCreate throws on the next line.
		pf = findPreference("deleteArsecasts");
		pf.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
		    	// Returning true tells the framework the click is handled. This item calls
		    	// deleteBlog for the Arsecast feed index, while the next two items call
		    	// deleteLatestBlog for their feeds.
		    	debugDeleteBlog(AppInfo.FEED_ARSECAST);
                  return true;
              }
          });

		pf = findPreference("deleteLatestBlog");
		pf.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
		    	debugDeleteLatestBlog(AppInfo.FEED_BLOG);
                  return true;
              }
          });

		pf = findPreference("deleteLatestNews");
		pf.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
		    	debugDeleteLatestBlog(AppInfo.FEED_ARSEBLOG_NEWS);
                  return true;
              }
          });

		pf = findPreference("sendDebugLog");
		pf.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
		    	debugSendLog();
                  return true;
              }
          });

		pf = findPreference("scheduleUpdate");
		pf.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
		    	debugScheduleUpdate();
                  return true;
              }
          });

		pf = findPreference("redoEULA");
		pf.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
		           Eula.cancel(getApplicationContext());
		           Toast.makeText(getBaseContext(), "EULA Acceptance Cancelled", Toast.LENGTH_LONG).show();
                   return true;
              }
          });

		pf = findPreference("redoChangeLog");
		pf.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
		           ChangeLog.cancel(getApplicationContext());
		           Toast.makeText(getBaseContext(), "Change Log Acceptance Cancelled", Toast.LENGTH_LONG).show();
                   return true;
              }
          });

		pf = findPreference("redoNewFeature");
		pf.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
		           // Writes false to three feature-announcement preference keys, committing each
		           // one separately before the toast.
		           ArseblogAppPreferences.commitBoolean(DebugConsole.this, ArseblogAppPreferences.PREFERENCES_FEATURE_ANNOUNCE_PUSH, false);
		           ArseblogAppPreferences.commitBoolean(DebugConsole.this, ArseblogAppPreferences.PREFERENCES_FEATURE_ANNOUNCE_MENU_SWIPE, false);
		           ArseblogAppPreferences.commitBoolean(DebugConsole.this, ArseblogAppPreferences.PREFERENCES_FEATURE_ANNOUNCE_TITLE_TOUCH, false);
		           Toast.makeText(getBaseContext(), "New Feature Acknowledgement Cancelled", Toast.LENGTH_LONG).show();
                   return true;
              }
          });

	}

	/**
	 * Passes 10 to BootReceiver.scheduleOneOffUpdate, and the toast text states that value as
	 * seconds, so change the two together.
	 */
	private void debugScheduleUpdate()
	{
		BootReceiver.scheduleOneOffUpdate(getBaseContext(), 10);
        Toast.makeText(getBaseContext(), "Background Update Scheduled 10 Seconds From Now", Toast.LENGTH_LONG).show();
	}

	/**
	 * No locale or zone is given, so the device defaults apply. The pattern gives a 24-hour hour
	 * and minute joined by a dot, a pipe, then the abbreviated month, the day and a four-digit
	 * year. The same pattern appears again in debugSendLog's timezone section.
	 */
	private String arseblogifyDate(Date d)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("HH.mm | MMM d, yyyy");
		return sdf.format(d);
	}

	/**
	 * Builds the report as one growing string in a fixed section order, then shares it. Failures
	 * in the version lookup, the timezone lines and the storage statistics are caught and written
	 * into the report. A failure while writing the file or launching the chooser ends with a toast
	 * instead.
	 */
	private void debugSendLog()
	{
		String version = "";

		try {
			PackageManager pm = getBaseContext().getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getBaseContext().getPackageName(), 0);
			// On any lookup failure the version becomes "V?" followed by the exception text, so
			// the subject line is still built.
			version = "V" + pi.versionName;
		} catch( Exception e ) {
			version = "V?" + e.toString();
		}

		// The blank lines at the top leave room for the user to type above the collected data.
		String log = "add any extra comments here\n\n\n\n\n\n";

		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		Drawable b = getBaseContext().getResources().getDrawable(R.drawable.icon_blog);

		// Screen
		log += "*** Screen Info ***\n\n";
		log += "\nDPI: '" + getString(R.string.dpi) + "'";
		log += "\nOrientation: " + d.getOrientation();
		log += "\nResolution: " + d.getWidth() + "x" + d.getHeight();
		log += "\nButton Intrinsic Width: " + b.getIntrinsicWidth();

		// Service
		log += "\n\n*** Update Service ***\n\n";
		log += "\nResult: '" + UpdateService.result + "'";
		log += "\ntotalAdded: " + UpdateService.totalAdded;
		log += "\ntotalUnread: " + UpdateService.totalUnread;
		log += "\nisUpdating: " + UpdateService.isUpdating();

		// Prefs
		log += "\n\n*** Settings ***\n\n" + ArseblogAppPreferences.getAsText();

		// Zone Stuff
		log += "\n\n*** Timezone Stuff ***\n\n";
		SimpleDateFormat sf, sfYY;
		Calendar c = new GregorianCalendar();
		log+= "\nCalendar Date: " + arseblogifyDate(c.getTime());
		// The time is moved back 53 minutes, formatted in the blog style, then converted to the
		// other format and to a timestamp, so the report shows each stage for the same instant.
		c.add(Calendar.MINUTE, -53);
		String abTime = arseblogifyDate(c.getTime());
		log += "\nCalendar Date -53 mins: " + abTime;
		String twTime = Article.arseblogDateToTwitter(abTime);
		long twStamp = Article.getTimestampFromTwitter(twTime);

		try {
			// Both formatters are new and have no zone set, so both zone IDs printed below are the
			// device default zone.
			sf = new SimpleDateFormat("HH.mm | MMM d, yyyy");
			sfYY = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZZ");
			log += "\nAssuming time is "     + abTime + "\n";
			log += "\nTwitter Date is  "     + twTime + "\n";
			log += "\nTwitter Stamp is "     + twStamp + "\n";
			log += "\nArseblog Zone    "     + sf.getTimeZone().getID();
			log += "\nTwitter Zone     "     + sfYY.getTimeZone().getID();
			log += "\nNice Date        " + Article.niceDate(getBaseContext(), twTime) + "\n";
		} catch (Exception e) {
			log += "Timezone debug failed with " + e.toString();
		}

		// Storage Stuff
		log += "\n\n*** Storage Stuff ***\n\n";
		String state = Environment.getExternalStorageState(); 
		log += "\nState: " + state;
		// Builds the same directory string as Helper.getExtFileLocation, with a trailing slash so
		// that ".nomedia" can be appended directly.
		String loc = Environment.getExternalStorageDirectory() + "/data";
		loc += "/com.caldalia.arseblog/";
		log += "\nExt Dir: " + loc;
		File f = new File(loc);
		log += "\nExt Dir Exists: " + f.exists();
		File n = new File(loc + ".nomedia");
		log += "\n.nomedia exists: " + n.exists();
		try {
			StatFs stats = new StatFs(loc);
			// The cast to long comes before the multiply so the product can't overflow int. For
			// example, 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, which is over the
			// int limit, and dividing by 1048576 gives 3906MB. StatFs throws when the path can't
			// be queried, which lands in the catch below.
			log += "\nSDCard Total MB: " + ((long)stats.getBlockCount() * stats.getBlockSize()) / 1048576 + "MB"  ;
			log += "\nSDCard Free MB: " + ((long)stats.getAvailableBlocks() * stats.getBlockSize()) / 1048576 + "MB"  ;
		} catch (Exception e) {
			log += "\nSDCard Info Not Available";
		}

		// Arseblog SQL Dump
		log += "\n\n*** Blog SQL Dump ***\n\n";
		// Gives one row per feed_id with its article count.
		log += RSSDB.getInstance(getBaseContext()).dumpQuery("SELECT feed_id, count(1) FROM ARTICLES group by feed_id");

		// Image Cache Files
		log += "\n\n*** Image Cache Files ***\n\n";
		List<Integer> files = ImageCacher.getCacheIds(getBaseContext(), ImageCacher.IMAGE_TYPE.IMAGE);
		// A null list prints the not-found line, but an empty list prints nothing under this
		// heading.
		if( files != null )
		{
			Iterator<Integer> it = files.iterator();
    		while( it.hasNext() )
    		{
    			Integer file = it.next();
    			// Prints each cached image ID together with the result of RSSDB.existsImage for
    			// that ID.
    			log += "\n IMAGE ID: " + file + " referenced in cache: " + RSSDB.getInstance(getBaseContext()).existsImage(file);
    		}
		}
		else
		{
			log += "\nNo cache images found";
		}

		try {
			String filename = "debuglog.txt";
			// private; the mail app reads the attachment through the file provider's grant
	    	try (FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE)) {
	    		// MODE_PRIVATE replaces any earlier debuglog.txt. The try-with-resources closes
	    		// the stream before the file is shared, and getBytes uses the platform default
	    		// charset.
	    		fos.write(log.getBytes());
	    	}
	    	File logFile = new File(getFilesDir(), filename); 

	    	// getUriForFile throws IllegalArgumentException when no provider path covers the file.
	    	// That error, like any failure in this block, is reported by the toast in the catch.
	    	Intent i = new Intent(Intent.ACTION_SEND); 
	    	i.setType("text/plain");
	    	i.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@developer.example"});
	    	i.putExtra(Intent.EXTRA_SUBJECT, "Debug Info From Arseblog " + version);
	    	i.putExtra(Intent.EXTRA_TEXT, "Please explain to the developer what happened and why you are sending the debug log (ATTACHED)");
	    	// The attachment is a content: URI that the mail app is allowed to read.
	    	i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.caldalia.arseblog.fileprovider", logFile));
	    	i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    	startActivity(Intent.createChooser(i, "Send Debug Info"));
		} catch( Exception e ) {
			Toast.makeText(getBaseContext(), "Couldn't create debug log because " + e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	private void debugDeleteLatestBlog(int blog)
	{
		// blog is both the feed index passed to the database and the index into AppInfo.title. An
		// index outside that array throws only after the delete has already run.
		RSSDB.getInstance(getBaseContext()).deleteLatestBlog(blog);
		Toast.makeText(getBaseContext(), "Deleted Latest Blog In " + AppInfo.title[blog], Toast.LENGTH_SHORT).show();
	}

	private void debugDeleteBlog(int blog)
	{
		// Follows the same indexing rule as debugDeleteLatestBlog, but calls RSSDB.deleteBlog
		// rather than deleteLatestBlog.
		RSSDB.getInstance(getBaseContext()).deleteBlog(blog);
		Toast.makeText(getBaseContext(), "Deleted Blog " + AppInfo.title[blog], Toast.LENGTH_SHORT).show();
	}
}

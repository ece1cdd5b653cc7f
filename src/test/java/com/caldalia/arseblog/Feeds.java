package com.caldalia.arseblog;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ImageDecoder;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowEnvironment;

/** Feed data the tests serve, and the waits for the app's background work. */
public class Feeds {

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** A new process with the update service bound; sd: the card is mounted and media is cached to it. */
	static void start(boolean sd) throws Exception {
		TestHost.newProcess();
		shown = null;
		ShadowEnvironment.setExternalStorageState(sd ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		prefs().edit().putBoolean("cacheToSD", sd).commit();
		ArseblogAppPreferences.loadPreferences(RuntimeEnvironment.getApplication());
		TestHost.bindUpdateService();
	}

	static String item(String title, String link, String date, String body, String extra) {
		return "<item><title>" + title + "</title><link>" + link + "</link><pubDate>" + date + "</pubDate>"
				+ "<guid>" + link + "</guid><dc:creator>Ann</dc:creator><description><![CDATA[" + body.replaceAll("<[^>]*>", "")
				+ "]]></description><content:encoded><![CDATA[" + body + "]]></content:encoded>" + extra + "</item>";
	}

	static String rss(String... items) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:wfw=\"http://wellformedweb.org/CommentAPI/\""
				+ " xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Feed</title>"
				+ String.join("", items) + "</channel></rss>";
	}

	/** "Mon, 14 Dec 2026 10:00:00 +0000" for day 14 at the given hour. */
	static String date(int day, int hour) {
		String[] names = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
		return String.format("%s, %02d Dec 2026 %02d:00:00 +0000", names[(day - 13 + 7 * 10) % 7], day, hour);
	}

	/**
	 * The platform's part: at this SDK Robolectric's image decoder can't read a file descriptor
	 * (what ImageView.setImageURI gets from a content provider), so this one reads it as a stream.
	 */
	@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
	public static class FdImageDecoder extends ShadowImageDecoder {
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animate, ImageDecoder.Source src) {
			return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], src);
		}
	}

	private static ActivityController<?> shown;

	/** Shows the activity as Android would: the one on screen before it is paused first. */
	static <T extends Activity> T show(Class<T> c, Intent i) {
		if (shown != null && !shown.get().isFinishing()) shown.pause();
		ActivityController<T> next = Robolectric.buildActivity(c, i).setup();
		shown = next;
		idle();
		return next.get();
	}

	static void idle() {
		// a few frames' time, so layout passes run too
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(20);
			idle();
		}
		idle();
	}

	/** Runs the user's refresh action and waits until the update service has finished. */
	static void refresh(Runnable action) throws InterruptedException {
		action.run();
		idle();
		waitFor(() -> !UpdateService.isUpdating());
	}
}

package com.caldalia.arseblog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The platform's part in tests: what Android itself would do around the app's classes. */
public class TestHost {

	/** bindService from any activity reaches this real UpdateService. */
	public static UpdateService bindUpdateService() {
		Application app = RuntimeEnvironment.getApplication();
		UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UpdateService.class),
				new ComponentName(app, UpdateService.class), service.onBind(null));
		return service;
	}

	/**
	 * A new process: the shared RSSDB of the last test points at that test's files, so the next
	 * getInstance opens this test's database; the last test's screens are no clients any more, its
	 * preferences are gone, and the app's XML parsers are Android's kind.
	 */
	public static void newProcess() throws Exception {
		UpdateService.mClients.clear();
		ReflectionHelpers.setStaticField(ArseblogAppPreferences.class, "mSharedPrefs", null);
		ReflectionHelpers.setStaticField(RSSHandler.class, "instance", null);
		AndroidSaxParsers.install();
		Field f = RSSDB.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}
}

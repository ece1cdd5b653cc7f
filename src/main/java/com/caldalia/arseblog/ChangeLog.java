/*
 * Shows the bundled change log once per app version, in a dialog that cannot be dismissed except
 * by pressing accept. The accepted versionName is kept in a private preferences file. show
 * compares that stored value with the installed versionName and builds the dialog text from the
 * ChangeLog asset via readChangelog. On accept it stores the version and notifies the activity if
 * it implements OnEulaAgreedTo. cancel clears the stored value so the log shows again on the next
 * call.
 */
package com.caldalia.arseblog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

class ChangeLog {

	/**
	 * Optional callback for the hosting activity, invoked after the user accepts the change log.
	 */
	static interface OnEulaAgreedTo {
		void onEulaAgreedTo();
	}

	private static final String PREFERENCE_CHANGELOG_ACCEPTED = "changelog.accepted";
	private static final String PREFERENCES_CHANGELOG = "changelog";
	/**
	 * Last versionName read by show; if the package lookup fails it keeps its previous value,
	 * starting at Unknown.
	 */
	private static String appVersion = "Unknown";
	private static final String ASSET_CHANGELOG = "ChangeLog";

	/**
	 * Displays the changelog if needed.
	 * 
	 * @param activity
	 *            The current context.
	 * @return Whether the changelog was already accepted, i.e. not displayed.
	 */
	static boolean show(final Activity activity) {
		try {
			final PackageManager manager = activity.getPackageManager();
			final PackageInfo info = manager.getPackageInfo(
					activity.getPackageName(), 0);
			appVersion = info.versionName;
		} catch (final Exception e) {
			System.out.println(" Exception in onCreate() : e = " + e);
		}

		final SharedPreferences preferences = activity.getSharedPreferences(
				PREFERENCES_CHANGELOG, Context.MODE_PRIVATE);

		final String acceptedVersion = preferences.getString(
				PREFERENCE_CHANGELOG_ACCEPTED, "");

		if (!acceptedVersion.equals(appVersion)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					activity);
			builder.setTitle(activity.getString(R.string.changelog));
			builder.setCancelable(false);

			builder.setPositiveButton(R.string.changelog_accept,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							accept(preferences, appVersion);
							if (activity instanceof OnEulaAgreedTo) {
								((OnEulaAgreedTo) activity).onEulaAgreedTo();
							}
						}
					});
			builder.setMessage(readChangelog(activity));
			builder.create().show();
			// False tells the caller the dialog is showing and acceptance is still pending.
			return false;
		} else {
			return true;
		}
	}

	private static void accept(final SharedPreferences preferences,
			String version) {
		preferences.edit().putString(PREFERENCE_CHANGELOG_ACCEPTED, version)
				.commit();
	}

	public static void cancel(Context ctx) {
		final SharedPreferences preferences = ctx.getSharedPreferences(
				PREFERENCES_CHANGELOG, Context.MODE_PRIVATE);
		preferences.edit().putString(PREFERENCE_CHANGELOG_ACCEPTED, "")
				.commit();
	}

	/**
	 * Reads the asset line by line and ends each line with a newline. Any IOException, even after
	 * some lines were read, gives an empty message, and the reader is closed either way.
	 */
	private static CharSequence readChangelog(Activity activity) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets()
					.open(ASSET_CHANGELOG)));

			final StringBuilder buffer = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null)
				buffer.append(line).append('\n');

			return buffer;
		} catch (IOException e) {
			return "";
		} finally {
			closeStream(in);
		}
	}

	/**
	 * Closes the specified stream.
	 * 
	 * @param stream
	 *            The stream to close.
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
}

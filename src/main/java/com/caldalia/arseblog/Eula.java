package com.caldalia.arseblog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shows the bundled EULA asset until the user accepts it. Refusing closes the activity.
 */
class Eula {

	static interface OnEulaAgreedTo {
		void onEulaAgreedTo();
	}

	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
	private static final String PREFERENCES_EULA = "eula";
	private static final String ASSET_EULA = "EULA";

	/**
	 * Displays the EULA if needed.
	 * 
	 * @param activity
	 *            The current context.
	 * @return Whether the EULA was already accepted, i.e. not displayed.
	 */
	static boolean show(final Activity activity) {
		final SharedPreferences preferences = activity.getSharedPreferences(
				PREFERENCES_EULA, Context.MODE_PRIVATE);

		if (!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					activity);
			builder.setTitle(activity.getString(R.string.eula));
			builder.setCancelable(false);

			builder.setPositiveButton(R.string.eula_accept,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							accept(preferences);
							if (activity instanceof OnEulaAgreedTo) {
								((OnEulaAgreedTo) activity).onEulaAgreedTo();
							}
						}
					});
			builder.setNegativeButton(R.string.eula_refuse,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					});
			builder.setMessage(readEula(activity));
			builder.create().show();
			return false;
		} else {
			return true;
		}
	}

	private static void accept(final SharedPreferences preferences) {
		preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
	}

	/**
	 * Clears the acceptance so the next show() displays the EULA again.
	 */
	public static void cancel(Context ctx) {
		final SharedPreferences preferences = ctx.getSharedPreferences(
				PREFERENCES_EULA, Context.MODE_PRIVATE);
		preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, false)
				.commit();
	}

	/**
	 * Returns the asset with each line ended by '\n', or empty text if it cannot be opened or
	 * read.
	 */
	private static CharSequence readEula(Activity activity) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets()
					.open(ASSET_EULA)));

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

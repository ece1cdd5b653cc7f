package com.caldalia.arseblog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Shows the bundled EULA asset until the user accepts it. Refusing closes the activity.
 */
class Eula {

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
						}
					});
			builder.setNegativeButton(R.string.eula_refuse,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					});
			builder.setMessage(Helper.readAsset(activity, ASSET_EULA));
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
}

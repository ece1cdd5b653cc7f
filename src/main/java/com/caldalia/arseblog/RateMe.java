/*
 * Shows a one-time "rate this app" dialog once the app has been run a fixed number of times,
 * counting runs in private shared preferences. Each call to show reads the stored count: below the
 * threshold it stores the count plus one, and at exactly the threshold it shows the dialog
 * instead. Either dialog button stores the threshold plus one, so the dialog is never reached
 * again. Both buttons also notify the activity and record the choice through Helper. The dialog
 * text is read from an asset file.
 */
package com.caldalia.arseblog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

class RateMe {

    private static final String PREFERENCES_RATEME = "rateme";
    private static final String PREFERENCE_RATEME_ACCEPTED = "rateme.runs";
    private static final String ASSET_RATEME = "RateMe";
    /**
     * Set the app to fire the RateMe prompt after this many runs through
     */
    private static final long FIRE_AFTER = 30;
    /**
     * Static so the button listeners, which run after show has returned, can increment and store
     * the same count.
     */
    private static long runsThrough = 0;

    /**
     * Returns false only when the dialog is shown. For example, a stored 29 is written back as 30
     * and gives true, the next call sees 30 and shows the dialog, and after a button press 31 is
     * stored. From then on no branch changes the count and the result is always true.
     */
    static boolean show(Activity activity) {
        boolean itDontSuckHuh = false;
        SharedPreferences preferences = activity.getSharedPreferences(
                PREFERENCES_RATEME, Context.MODE_PRIVATE);
        runsThrough = 0;
        runsThrough = preferences.getLong(PREFERENCE_RATEME_ACCEPTED, 0);
        if (runsThrough == FIRE_AFTER) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    activity);
            builder.setTitle(activity.getString(R.string.rate_me));
            // Not cancelable, so the dialog ends only through a button, and a button is what
            // stores the count past the threshold.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.rate_me_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
						public void onClick(DialogInterface dialog, int which) {
                            accept(preferences, ++runsThrough);
                            if (activity instanceof OnRateMeShown) {
                                ((OnRateMeShown) activity).onRateMeShown();
                            }
                            localyticsRate(activity, "YES");

                            Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri
									.parse("market://details?id=com.caldalia.arseblog"));
							activity.startActivity(intent);
                        }
                    });
            builder.setNegativeButton(R.string.rate_me_no,
                    new DialogInterface.OnClickListener() {
                        @Override
						public void onClick(DialogInterface dialog, int which) {
                            accept(preferences, ++runsThrough);
                            if (activity instanceof OnRateMeShown) {
                                ((OnRateMeShown) activity).onRateMeShown();
                            }
                            localyticsRate(activity, "NO");

                        }
                    });

            builder.setMessage(readAssetContents(activity));
            builder.create().show();
        } else {
            // Counts above the threshold are left as they are, so the stored value stops growing
            // once the dialog has been answered.
            if (runsThrough < FIRE_AFTER) {
                accept(preferences, ++runsThrough);
            }
            itDontSuckHuh = true;
        }
        return itDontSuckHuh;
    }

    private static void localyticsRate(Activity a, String how) {
        Helper.localyticsOpen(a);
        Helper.localyticsTag(a, Helper.LOCALYTICS_RATE_ME, "how", how);
        Helper.localyticsClose(a);
    }

    private static void accept(SharedPreferences preferences, long runs) {
        preferences.edit().putLong(PREFERENCE_RATEME_ACCEPTED, runs).commit();
    }

    /**
     * Joins the asset's lines, ending each with '\n'. If the asset can't be opened or read, it
     * returns an empty message rather than failing the dialog.
     */
    private static CharSequence readAssetContents(Activity activity) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(activity.getAssets()
                    .open(ASSET_RATEME)));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) {
                buffer.append(line).append('\n');
            }
            return buffer;
        } catch (IOException e) {
            return "";
        } finally {
            // Runs on success and on error alike. The reader is null when opening the asset
            // failed, and closeStream skips null.
            closeStream(in);
        }
    }

    /**
     * Any IOException from close is ignored, so cleanup can't replace the result already being
     * returned.
     */
    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Implemented by an activity that wants to know the rate dialog was answered; show checks for
     * it with instanceof.
     */
    interface OnRateMeShown {

        void onRateMeShown();

    }

}

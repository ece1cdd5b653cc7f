package com.caldalia.arseblog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Google's push broadcasts. REGISTRATION stores the new id and reports the stage to
 * ChangePushNotification; RECEIVE schedules an update of the blogs named by the letters B, N and
 * A in the push's "title" extra, the key under which BootReceiver hands them to UpdateService.
 */
public class C2DMReceiver extends BroadcastReceiver {

	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (error != null) {
				sendBackBroadcast(context, ChangePushNotification.PS_REGISTERID_FAILED, error);
			} else if (registrationId != null) {
				ArseblogAppPreferences.setRegistrationId(context, registrationId);
				sendBackBroadcast(context, ChangePushNotification.PS_REGISTERID_OK, "");
			}
		} else if (ACTION_RECEIVE.equals(intent.getAction())) {
			String blogs = intent.getStringExtra("title");
			if (blogs != null) {
				BootReceiver.scheduleOneOffPushUpdate(context, blogs);
			}
		}
	}

	/**
	 * The same reply as C2DMRegistrationIDSender's: the action and DEFAULT category that
	 * ChangePushNotification listens for.
	 */
	private void sendBackBroadcast(Context context, String state, String why) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ChangePushNotification.ResponseReceiver.ACTION_RESP);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(ChangePushNotification.PUSH_STAGE, state);
		broadcastIntent.putExtra(ChangePushNotification.PUSH_WHY, why);
		context.sendBroadcast(broadcastIntent);
	}
}

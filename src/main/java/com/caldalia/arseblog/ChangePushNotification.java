/*
 * Screen that switches push notifications on or off and waits for the result. Each onResume
 * registers ResponseReceiver and then acts on the pushEnabled flag. If push is on, it asks
 * C2DMRegistrationIDSender to remove the stored registration ID; otherwise it starts C2DM
 * registration with Google. Results come back as broadcasts whose PUSH_STAGE value drives
 * processBroadcastResponse: PS_REGISTERID_OK moves on to adding the ID on the server, and the two
 * OK stages flip the stored pushEnabled flag. Every final stage ends in quitMe, with an alert
 * first for failures. onPause unregisters the receiver, so broadcasts sent while paused are not
 * delivered here.
 */
package com.caldalia.arseblog;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.stackmob.android.sdk.common.StackMobCommon;

public class ChangePushNotification extends BaseActivity {

    /**
     * Stage values shared with C2DMRegistrationIDSender and read from the PUSH_STAGE extra;
     * PUSH_WHY carries the failure text.
     */
    public static final String PS_REGISTERID_OK = "RegIdOK";
    public static final String PS_REGISTERID_FAILED = "RegIdFail";
    public static final String PS_PUSH_ENABLED_OK = "PushEnableOK";
    public static final String PS_PUSH_ENABLED_FAILED = "PushEnableFail";
    public static final String PS_PUSH_DISABLED_OK = "PushDisableOK";
    public static final String PS_PUSH_DISABLED_FAILED = "PushDisableFail";
    public static final String PUSH_WHY = "PushWhy";
    public static final String PUSH_STAGE = "PushStage";

    private ResponseReceiver receiver;

    private TextView statusText;
    /**
     * True from onResume until quitMe, keeping the back button from leaving mid-request.
     */
    private boolean waitingForResponse;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setAppTheme(AppInfo.FEED_BLOG);
		setContentView(R.layout.changepush);
        StackMobCommon.init(this);
    }

    @Override
    protected void onResume() {

        super.onResume();

        IntentFilter intentFilter = new IntentFilter(ResponseReceiver.ACTION_RESP);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new ResponseReceiver();
        registerReceiver(receiver, intentFilter);


        TextView message = (TextView) findViewById(R.id.pushAction);
        statusText = (TextView) findViewById(R.id.statusText);
        setStatus("");

        waitingForResponse = true;

        if (ArseblogAppPreferences.pushEnabled) {
            message.setText(getString(R.string.disabling_push));
            stackmobDisablePush();
        } else {
            message.setText(getString(R.string.enabling_push));
            registerC2DM();
        }

    }

    private void setStatus(String what) {
        statusText.setText(what);
    }

    @Override
    public void onBackPressed() {
        if (!waitingForResponse) {
            super.onBackPressed();
        }
    }

    private void registerC2DM() {
        setStatus("Getting Push ID Google");
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        // The app extra is a broadcast PendingIntent that identifies this application to the C2DM
        // registration service.
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
        registrationIntent.putExtra("sender", "push-sender@mail.example");
        startService(registrationIntent);
    }

    private void stackmobEnablePush() {
        setStatus("Registering ID In Push Database");
        Intent serviceIntent = new Intent(getBaseContext(), C2DMRegistrationIDSender.class);
        serviceIntent.putExtra("action", C2DMRegistrationIDSender.ACTION_ENABLE);
        //registration id from c2dm
        serviceIntent.putExtra("registrationID", ArseblogAppPreferences.registrationId);
        serviceIntent.putExtra("username", "push-sender@mail.example");
        startService(serviceIntent);
    }

    private void stackmobDisablePush()  {
        setStatus("Removing ID From Push Database");
        Intent serviceIntent = new Intent(getBaseContext(), C2DMRegistrationIDSender.class);
        serviceIntent.putExtra("action", "DISABLE");
        //registration id from c2dm
        serviceIntent.putExtra("registrationID", ArseblogAppPreferences.registrationId);
        serviceIntent.putExtra("username", "push-sender@mail.example");
        startService(serviceIntent);
    }

    /**
     * A stage matching none of these is ignored and the screen keeps waiting. On PS_REGISTERID_OK,
     * stackmobEnablePush sends whatever ArseblogAppPreferences.registrationId holds at that
     * moment.
     */
    public void processBroadcastResponse(Intent intent) {
        String stage = intent.getStringExtra(PUSH_STAGE);
        String why = intent.getStringExtra(PUSH_WHY);
        if (PS_REGISTERID_OK.equals(stage)) {
            stackmobEnablePush();
        } else if (PS_REGISTERID_FAILED.equals(stage)) {
            quitMe("Failed to get push id from Google");
        } else if (PS_PUSH_ENABLED_OK.equals(stage)) {
            ArseblogAppPreferences.setPushEnabled(this, true);
            quitMe();
        } else if (PS_PUSH_ENABLED_FAILED.equals(stage)) {
            quitMe("Failed to register for push notifications, try later [" + why + "]");
        } else if (PS_PUSH_DISABLED_OK.equals(stage)) {
            ArseblogAppPreferences.setPushEnabled(ChangePushNotification.this, false);
            quitMe();
        } else if (PS_PUSH_DISABLED_FAILED.equals(stage)) {
            quitMe("Failed to unregister push notifications, try later " + why);
        }
    }

    /**
     * Failures show an alert that cannot be cancelled, and its OK button calls quitMe() to close
     * the screen once the reason has been read.
     */
    private void quitMe(String why) {
        AlertDialog alertDialog = new AlertDialog.Builder(ChangePushNotification.this)
                .setTitle("Push Registration Failed")
                .setMessage(why)
                .create();
        alertDialog.setCancelable(false);
        alertDialog.setButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        quitMe();
                    }
                });
        alertDialog.show();
    }

    /**
     * Clearing waitingForResponse lets back work again; every outcome, success included, sets
     * RESULT_CANCELED before finishing.
     */
    protected void quitMe() {
        waitingForResponse = false;
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    /**
     * Inner, non-static receiver so that it can call processBroadcastResponse on the enclosing
     * activity instance.
     */
    public class ResponseReceiver extends BroadcastReceiver {
        public static final String ACTION_RESP = "com.caldalia.arseblog.PUSH_UPDATE";

        @Override
        public void onReceive(Context context, Intent intent) {
            processBroadcastResponse(intent);
        }
    }


}

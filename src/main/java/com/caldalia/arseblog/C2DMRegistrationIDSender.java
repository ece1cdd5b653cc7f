/*
 * Adds or removes this device's push token on the StackMob server from an IntentService worker
 * thread and reports the outcome as a broadcast. onHandleIntent picks enablePush or disablePush
 * from the action extra. Both methods read the token from the registrationID extra and pass a
 * callback to the StackMob client. Each callback ends in sendBackBroadcast, which sends one of
 * ChangePushNotification's PS_PUSH_* stage strings plus a reason text. HTTP failures on enabling
 * are turned into readable reasons, and 400 bodies are parsed as JSON by parseJsonError.
 */
package com.caldalia.arseblog;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.stackmob.android.sdk.common.StackMobCommon;
import com.stackmob.sdk.api.StackMob;
import com.stackmob.sdk.callback.StackMobCallback;
import com.stackmob.sdk.exception.StackMobException;
import com.stackmob.sdk.exception.StackMobHTTPResponseException;
import com.stackmob.sdk.push.StackMobPushToken;
import com.stackmob.sdk.util.JsonError;

/**
 * Extends {@link IntentService} to register the google push notification id on the stackmob server.
 */
@SuppressWarnings("ALL")
public class C2DMRegistrationIDSender extends IntentService {

    public static final String ACTION_ENABLE = "enable";
    /**
     * One StackMob client from the shared SDK helper, used for both registration and removal.
     */
    private final StackMob stackmob = StackMobCommon.getStackMobInstance();
    private static final String TAG = C2DMRegistrationIDSender.class.getCanonicalName();

    protected Gson gson = new Gson();

    public C2DMRegistrationIDSender() {
        //worker thread
        super(TAG);
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        String action = intent.getStringExtra("action");
        // Only the exact string "enable" registers; any other value, or a missing extra, takes the
        // removal path.
        if (ACTION_ENABLE.equals(action)) {
            enablePush(intent);
        } else {
            disablePush(intent);
        }
    }

    private void enablePush(Intent intent) {
        String username = intent.getStringExtra("username");
        final String registrationID = intent.getStringExtra("registrationID");
//        register the current user and push token with StackMob, so we know where to send push notifications
        stackmob.registerForPushWithUser(username, registrationID, new StackMobCallback() {
            @Override
            public void success(String s) {
                sendBackBroadcast(ChangePushNotification.PS_PUSH_ENABLED_OK);
            }

            @Override
            public void failure(StackMobException e) {
                boolean ignoreError = false;
                String why = "";
                // Exceptions other than StackMobHTTPResponseException skip the switch, so the
                // failure broadcast goes out with an empty reason.
                if (e instanceof StackMobHTTPResponseException) {
                    StackMobHTTPResponseException httpEx = (StackMobHTTPResponseException) e;
                    String body = new String(httpEx.getBody());
                    // Code -1 is reported as no connection, a 400 may carry a JSON error body, and
                    // every other status is sent back with its code and raw body.
                    switch (httpEx.getCode()) {
                        case -1:
                            why = "Cannot connect to the internet";
                            break;
                        case 400:
                            JsonError err = parseJsonError(body);
                            // A server reply that the token is already registered counts as
                            // success, since the push target exists either way.
                            // An empty body gives no JsonError.
                            if (err != null && getString(R.string.stackmob_token_already_registered).equals(err.error)) {
                                ignoreError = true;
                            } else {
                                why = "Error: " + (err == null ? body : err.error);
                            }
                            break;
                        default:
                            why = "unknown error " + httpEx.getCode() + "/" + body;
                            break;
                    }
                }
                if (ignoreError) {
                    // An already-registered token is reported as enabled, with why still empty.
                    sendBackBroadcast(ChangePushNotification.PS_PUSH_ENABLED_OK, why);
                } else {
                    sendBackBroadcast(ChangePushNotification.PS_PUSH_ENABLED_FAILED, why);
                }
            }
        });
    }

    /**
     * Turns a response body into a JsonError without throwing. A parse problem becomes a JsonError
     * whose error text starts with a prefix naming the exception kind, and syntax errors also
     * append the raw body. JsonSyntaxException is caught before JsonParseException because it is a
     * subclass and would otherwise fall into the broader clause.
     */
    @SuppressWarnings("ConfusingArgumentToVarargsMethod")
    protected JsonError parseJsonError(String body) {
        JsonError err;
        try {
            err = gson.fromJson(body, JsonError.class);
        } catch (JsonSyntaxException ex) {
            err = new JsonError();
            err.error = "SyEx " + ex.getMessage() + "\r\n" + body;
        } catch (JsonParseException ex) {
            err = new JsonError();
            err.error = "PaEx " + ex.getMessage();
        } catch (Exception ex) {
            err = new JsonError();
            err.error = "Ex " + ex.getMessage();
        }
        return err;
    }

    private void disablePush(Intent intent) {
        String username = intent.getStringExtra("username");
        final String registrationID = intent.getStringExtra("registrationID");
        // Removal goes by token and the Android token type. The outcome is reported as disabled-OK
        // or disabled-failed, without a reason.
        stackmob.removePushToken(registrationID, StackMobPushToken.TokenType.Android, new StackMobCallback() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void success(String s) {
                Helper.logD("successfully deregistered " + registrationID);
                Helper.logD("response " + s);
                sendBackBroadcast(ChangePushNotification.PS_PUSH_DISABLED_OK);
            }

            @SuppressWarnings("ConstantConditions")
            @Override
            public void failure(StackMobException e) {
                sendBackBroadcast(ChangePushNotification.PS_PUSH_DISABLED_FAILED);
            }

        });
    }

    private void sendBackBroadcast(String state) {
        sendBackBroadcast(state, "");
    }

    /**
     * The action and default category match the filter that ChangePushNotification registers
     * between onResume and onPause, so its ResponseReceiver picks this up while registered.
     */
    private void sendBackBroadcast(String state, String why) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ChangePushNotification.ResponseReceiver.ACTION_RESP);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(ChangePushNotification.PUSH_STAGE, state);
        broadcastIntent.putExtra(ChangePushNotification.PUSH_WHY, why);
        sendBroadcast(broadcastIntent);
    }
}

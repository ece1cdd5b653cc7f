/*
 * Manages this device's push-notification setup: it registers Android notification channels,
 * obtains the Firebase instance token, and keeps a server-side endpoint record in sync through
 * JSON POST requests. The server's answer is kept in the local database entry keyed
 * "notification_info", which later calls parse into NotificationEndpointInfo to read the endpoint
 * ARN and subscribed topics. Network work runs on new raw threads with a blocking SyncHttpClient,
 * so each call returns before its request finishes. Token progress is published only through the
 * shared deviceEndpointStatus field, while channel changes report failures through a listener.
 */
package com.caldalia.arseblog.helper

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.caldalia.arseblog.helper.NetworkHelper.Companion.deviceHasInternetConnection
import com.caldalia.arseblog.helper.NotificationHelper.DeviceEndpointStatus.*
import com.caldalia.arseblog.model.NotificationEndpointInfo
import com.caldalia.arseblog.model.enum_.ArseblogNotificationChannel
import com.caldalia.arseblog.room.AppDatabase
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.SyncHttpClient
import cz.msebera.android.httpclient.Header
import cz.msebera.android.httpclient.entity.StringEntity
import org.json.JSONObject

class NotificationHelper {
    companion object {
        /**
         * Process-wide and written from the Firebase completion callback and from worker threads;
         * it stays NOT_GENERATED until refreshToken produces an outcome, and a null token leaves
         * it untouched.
         */
        var deviceEndpointStatus = NOT_GENERATED

        fun createNotificationChannels(
            context: Context
        ) {
            // Channels exist only from API 26, so older devices get nothing created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannels =
                    ArseblogNotificationChannel.values().map {
                        NotificationChannel(
                            it.channelId,
                            context.getString(it.titleResource),
                            NotificationManager.IMPORTANCE_DEFAULT
                        )
                    }
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).apply {
                    // The channel with this id is deleted before the app's own channels are
                    // created, one per ArseblogNotificationChannel value, all at default
                    // importance.
                    this.deleteNotificationChannel("fcm_fallback_notification_channel")
                    this.createNotificationChannels(notificationChannels)
                }
            }
        }

        fun refreshToken(
            context: Context
        ) {
            // Asynchronous: the token arrives in this callback, and only a non-null token triggers
            // the server update.
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(
                        "NotificationHelper",
                        "getInstanceId failed",
                        task.exception
                    )
                    deviceEndpointStatus = FIREBASE_TOKEN_UNAVAILABLE
                    return@addOnCompleteListener
                }

                val token = task.result?.token
                if (token == null)
                    return@addOnCompleteListener
                updateTokenOnServer(context, token)
            }
        }

        /**
         * Returns null-or-parsed endpoint info straight from the stored entry, without any network
         * call.
         */
        fun getCurrentNotificationEndpointInfo(
            context: Context
        ) = AppDatabase(context).getDefaulStorageEntity("notification_info").run {
            NotificationEndpointInfo.generate(content)
        }

        @Suppress("DEPRECATION")
        private fun updateTokenOnServer(
            context: Context,
            token: String
        ) {
            // Offline devices are marked failed at once and no thread is started.
            if (!deviceHasInternetConnection(context)) {
                deviceEndpointStatus = UPDATED_ON_SERVER_FAILED
                return
            }
            // SyncHttpClient blocks until the response arrives, so the request runs on its own
            // thread.
            Thread {
                val database = AppDatabase(context)
                val notificationEndpointEntity = database.getDefaulStorageEntity("notification_info")
                val notificationEndpointInfo = NotificationEndpointInfo.generate(notificationEndpointEntity.content)

                val body = JSONObject().apply {
                    put(
                        "device_token",
                        token
                    )
                    // Before any endpoint has been stored, the key is still sent but with a JSON
                    // null value.
                    put(
                        "endpoint_arn",
                        notificationEndpointInfo?.endpointArn ?: JSONObject.NULL
                    )
                }

                SyncHttpClient().post(
                    context,
                    "https://notifications-api.example/prod/notifications/update-instance-token",
                    StringEntity(body.toString()),
                    "application/json",
                    object : AsyncHttpResponseHandler(true) {
                        override fun onSuccess(statusCode: Int, headers: Array<Header>, response: ByteArray) {
                            // The raw response body replaces the stored entry, so its text must be
                            // what NotificationEndpointInfo.generate can parse on the next read.
                            notificationEndpointEntity.content = (String(response))
                            database.update(notificationEndpointEntity)
                            deviceEndpointStatus = UPDATED_ON_SERVER_SUCCESSFUL
                        }

                        override fun onFailure(statusCode: Int, headers: Array<Header>?, errorResponse: ByteArray?, e: Throwable?) {
                            deviceEndpointStatus = UPDATED_ON_SERVER_FAILED
                        }

                        override fun onStart() {}
                        override fun onRetry(retryNo: Int) {}
                    })
            }.start()
        }

        fun changeEnabledChannel(
            context: Context,
            enabled: Boolean,
            channel: ArseblogNotificationChannel,
            listener: NotificationChannelUpdateListener
        ) {
            // Without a connection the listener hears the error right away on the caller's thread;
            // later errors arrive on the worker thread.
            if (!deviceHasInternetConnection(context)) {
                listener.onError()
                return
            }
            Thread {
                val database = AppDatabase(context)
                val notificationEndpointEntity = database.getDefaulStorageEntity("notification_info")
                // With no stored endpoint info, nothing is sent and the change is reported as failed.
                val notificationEndpointInfo = NotificationEndpointInfo.generate(notificationEndpointEntity.content)?: return@Thread listener.onError()

                // The request names the stored endpoint, the channel's topic and the desired
                // state.
                val body = JSONObject().apply {
                    put(
                        "endpoint_arn",
                        notificationEndpointInfo.endpointArn
                    )
                    put(
                        "topic_arn",
                        channel.topicArn
                    )
                    put(
                        "enable",
                        enabled
                    )
                }

                SyncHttpClient().post(
                    context,
                    "https://notifications-api.example/prod/notifications/update-topic",
                    StringEntity(body.toString()),
                    "application/json",
                    object : AsyncHttpResponseHandler(true) {
                        override fun onSuccess(statusCode: Int, headers: Array<Header>, response: ByteArray) {
                            // The local topic list changes only after the server accepts: enabling
                            // appends the topic ARN, disabling removes every copy of it, e.g.
                            // topics [A, B, A] with A disabled becomes [B].
                            if (enabled) {
                                notificationEndpointInfo.topics.add(channel.topicArn)
                            } else {
                                notificationEndpointInfo.topics = notificationEndpointInfo.topics.filterNot {
                                    it == channel.topicArn
                                }.toMutableList()
                            }
                            // The updated info is serialised back into the same entity, so the
                            // next getCurrentNotificationEndpointInfo call reflects the change.
                            notificationEndpointEntity.content = notificationEndpointInfo.generateJsonString()
                            database.update(notificationEndpointEntity)
                            database.update(notificationEndpointEntity)
                        }

                        override fun onFailure(statusCode: Int, headers: Array<Header>?, errorResponse: ByteArray?, e: Throwable?) {
                            listener.onError()
                        }

                        override fun onStart() {}
                        override fun onRetry(retryNo: Int) {}
                    })
            }.start()
        }
    }

    /**
     * The states that deviceEndpointStatus moves through while refreshToken and
     * updateTokenOnServer run.
     */
    enum class DeviceEndpointStatus {
        NOT_GENERATED,
        FIREBASE_TOKEN_UNAVAILABLE,
        UPDATED_ON_SERVER_SUCCESSFUL,
        UPDATED_ON_SERVER_FAILED
    }

    /**
     * Receives only failures: no connection, no stored endpoint info, or a failed request.
     */
    interface NotificationChannelUpdateListener {
        fun onError()
    }
}

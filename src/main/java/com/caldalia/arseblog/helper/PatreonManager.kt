/*
 * Tracks whether the saved Patreon login belongs to an active subscriber and publishes the result
 * through currentStatus on the shared instance. refreshStatus reads the stored token on a new
 * thread. A missing token gives NO_ACCOUNT. A token within 14 days of expiry goes through
 * refreshPatreonToken, which saves the new token and then calls verifyPatreonAccountForArseblog;
 * any other token goes straight to verification. Verification fetches the current user from the
 * Patreon API and looks in its included objects for a matching reward that has not been declined.
 * The HTTP calls are synchronous and block the thread they run on, and each path ends by setting
 * currentStatus, which notifies currentStatusListener.
 */
package com.caldalia.arseblog.helper

import android.content.Context
import android.os.Looper
import com.caldalia.arseblog.model.PatreonTokenInformation
import com.caldalia.arseblog.room.AppDatabase
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.SyncHttpClient
import cz.msebera.android.httpclient.Header
import java.util.Calendar
import java.util.Date
import org.json.JSONObject

class PatreonManager {

    /**
     * Starts as REFRESHING. The setter ignores a value equal to the current one, so the listener
     * hears only real changes, on whichever thread made the assignment, which is usually a worker
     * thread started below.
     */
    var currentStatus : PatreonValidationStatus = PatreonValidationStatus.REFRESHING
        set(value) {
            if (currentStatus == value) {
                return
            }

            field = value
            currentStatusListener?.currentStatusUpdated(value)
        }

    /**
     * Holds a single listener: assigning a new one replaces the previous one, and null means
     * changes go unreported.
     */
    var currentStatusListener : CurrentStatusListener? = null

    interface CurrentStatusListener {
        fun currentStatusUpdated(status: PatreonValidationStatus)
    }

    companion object {

        /**
         * Every companion function writes its status here, so listeners must be attached to this
         * same object to hear results.
         */
        var instance: PatreonManager = PatreonManager()

        /**
         * Key of the storage row that holds the serialized token; refreshStatus reads it, and the
         * functions below overwrite or clear it.
         */
        private const val databaseRoomIdForToken : String = "patreon_token"

        const val redirectUri = "https://gateway.example/prod/socket/patreon"

        const val refreshTokenUri = "https://gateway.example/prod/patreon/token/refresh"

        /**
         * Compared with the reward id of each included object; only a match can count as an active
         * subscription.
         */
        private const val subscriptionId = "2251678"


        fun refreshStatus(context: Context) {

            // Set before the thread starts, so a listener sees REFRESHING at once and is notified
            // again even if the final status equals the one before the refresh.
            instance.currentStatus = PatreonValidationStatus.REFRESHING

            val mainThread = Looper.getMainLooper()

            Thread(Runnable {

                val patreonTokenStorageEntity = AppDatabase(context).getDefaulStorageEntity(databaseRoomIdForToken)

                // Null content means nothing is stored and gives NO_ACCOUNT, while content that
                // generate cannot turn into token information gives ERROR; either way the thread
                // ends without any network call.
                val tokenInformation = PatreonTokenInformation.generate(patreonTokenStorageEntity.content ?: run {
                    // We have no account saved! We should just return. No further processing required.
                    instance.currentStatus = PatreonValidationStatus.NO_ACCOUNT
                    return@Runnable
                }) ?: run {
                    instance.currentStatus = PatreonValidationStatus.ERROR
                    return@Runnable
                }


                // The refresh path verifies with the new token itself, so returning here keeps
                // verification from running twice or with the old token.
                if (patreonTokenReadyToExpire(tokenInformation)) {
                    refreshPatreonToken(context, tokenInformation)
                    return@Runnable
                }


                verifyPatreonAccountForArseblog(context, tokenInformation)


            }).start()


        }




        // Local Functions
        ////////////////////////
        fun updatePatreonTokenInformationInDatabase(context: Context, patreonTokenInformation: PatreonTokenInformation) {
            // Overwrites the token row with the token's string form, which refreshStatus later
            // passes to PatreonTokenInformation.generate; it runs on the caller's thread, here the
            // refresh worker.
            val database = AppDatabase(context)
            val patreonTokenStorageEntity = database.getDefaulStorageEntity(databaseRoomIdForToken)
            patreonTokenStorageEntity.content = patreonTokenInformation.toString()
            database.update(patreonTokenStorageEntity)
        }

        /**
         * Clearing content to null makes the next refreshStatus report NO_ACCOUNT without touching
         * the network.
         */
        fun disconnectPatreon(context: Context) {
            Thread(Runnable {
                val database = AppDatabase(context)
                val patreonTokenStorageEntity = database.getDefaulStorageEntity(databaseRoomIdForToken)
                patreonTokenStorageEntity.content = null
                database.update(patreonTokenStorageEntity)
                instance.currentStatus = PatreonValidationStatus.NO_ACCOUNT
            }).start()
        }

        // This call checks if the access token is still valid.
        internal fun verifyPatreonAccountForArseblog(context: Context, patreonTokenInformation: PatreonTokenInformation) {

            // A missing connection gives ERROR rather than INVALID_SUBSCRIPTION, so being offline
            // is not reported as a lapsed subscription.
            if (!NetworkHelper.deviceHasInternetConnection(context)) {
                instance.currentStatus = PatreonValidationStatus.ERROR
                return
            }

            // A SyncHttpClient with a synchronous-mode handler runs the request and its callbacks
            // on the current thread, so currentStatus is set before this function returns.
            SyncHttpClient().apply {
                addHeader("authorization", "Bearer ${patreonTokenInformation.accessToken}")
            }.get(null, "https://www.patreon.com/api/oauth2/api/current_user",null, "application/json", object : AsyncHttpResponseHandler(true) { override fun onStart() {}
                override fun onSuccess(statusCode: Int, headers: Array<out Header>, response: ByteArray) {
                    val strResponse = String(response , Charsets.UTF_8)
                    val validAccountFound = responseStringHasActivePatreonAccount(strResponse)
                    instance.currentStatus = if (validAccountFound) {
                        PatreonValidationStatus.VALID_SUBSCRIPTION
                    } else {
                        PatreonValidationStatus.INVALID_SUBSCRIPTION
                    }
                }
                override fun onFailure(statusCode: Int, headers: Array<out Header>?, errorResponse: ByteArray?, e: Throwable?) {
                    instance.currentStatus = PatreonValidationStatus.ERROR
                }
                override fun onRetry(retryNo: Int) {}
            })

        }

        // This call exchanges the refresh token for new token information.
        internal fun refreshPatreonToken(context: Context, patreonTokenInformation: PatreonTokenInformation) {

            // Don't attempt to make a refresh if the old refresh has already expired... they will all be invalid.
            if (patreonTokenInformation.expiresDate < Date()) {
                instance.currentStatus = PatreonValidationStatus.NO_ACCOUNT
                return
            }


            // make sure we have internet.
            if (!NetworkHelper.deviceHasInternetConnection(context)) {
                instance.currentStatus = PatreonValidationStatus.ERROR
                return
            }

            val url = "${PatreonManager.refreshTokenUri}?refresh_token=${patreonTokenInformation.refreshToken}"

            // Make a synchronous GET request to the url
            SyncHttpClient().get(null, url,null, "application/json", object : AsyncHttpResponseHandler(true) { override fun onStart() {}
                override fun onSuccess(statusCode: Int, headers: Array<out Header>, response: ByteArray) {

                    // The new token is read from the response headers, not the body. It is saved
                    // before verification, so the new token stays stored even if verification then
                    // fails; if generate returns null, the status becomes ERROR.
                    PatreonTokenInformation.generate(headers)?.let {

                        updatePatreonTokenInformationInDatabase(context, it)

                        verifyPatreonAccountForArseblog(context, it)

                        return
                    }

                    instance.currentStatus = PatreonValidationStatus.ERROR


                }
                override fun onFailure(statusCode: Int, headers: Array<out Header>?, errorResponse: ByteArray?, e: Throwable?) {
                    instance.currentStatus = PatreonValidationStatus.ERROR
                }
                override fun onRetry(retryNo: Int) {}
            })

        }

        /**
         * Returns true as soon as any included object qualifies; a body without an included key
         * gives false.
         */
        internal fun responseStringHasActivePatreonAccount(strResponse: String) : Boolean {

            val jsonObject = JSONObject(strResponse)

            if (!jsonObject.has("included")) {
                return false
            }

            val includedArray = jsonObject.getJSONArray("included")

            includedArray?.let {
                for(i in 0 until it.length()) {
                    val includedJSONObject = it.getJSONObject(i)
                    if (includedObjectHasActivePatreonAccount(includedJSONObject)) {
                        return true
                    }
                }
            }


            return false
        }

        // True once the token is within 14 days of its expiry date.
        internal fun patreonTokenReadyToExpire(patreonTokenInformation: PatreonTokenInformation): Boolean {
            // Example: an expiry 30 days ahead moves back to 16 days ahead, which is not before
            // now, so the result is false; an expiry 10 days ahead moves back to 4 days ago, so
            // the result is true.
            val cal = Calendar.getInstance()
            cal.time = patreonTokenInformation.expiresDate
            cal.add(Calendar.DAY_OF_YEAR, -14)
            return cal.time < Date()
        }



        // Private Functions
        ////////////////////////
        private fun includedObjectHasActivePatreonAccount(includedJSONObject: JSONObject) : Boolean  {

            // getJSONObject throws when a key is missing, so an included object without
            // relationships, reward or data raises JSONException instead of returning false.
            val relationships = includedJSONObject.getJSONObject("relationships")

            val rewards = relationships?.getJSONObject("reward")

            val rewardsData = rewards?.getJSONObject("data")

            val rewardId = rewardsData?.getString("id")

            if (rewardId != subscriptionId) { return false }

            val attributes = includedJSONObject.getJSONObject("attributes")

            // Counts as active only when declined_since is present and explicitly null; a missing
            // key or any non-null value gives false.
            if (!attributes.has("declined_since")) { return false }

            return attributes.isNull("declined_since")

        }
    }


    /**
     * ERROR covers lost connectivity, HTTP failures and unreadable stored tokens, whereas
     * INVALID_SUBSCRIPTION means the API answered but no qualifying reward was found.
     */
    enum class PatreonValidationStatus {
        REFRESHING,
        NO_ACCOUNT,
        VALID_SUBSCRIPTION,
        INVALID_SUBSCRIPTION,
        ERROR
    }

}

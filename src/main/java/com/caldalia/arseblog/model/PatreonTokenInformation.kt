/*
 * Holds an access token, a refresh token and an expiry time, built either from a JSON string or
 * from HTTP response headers. It writes itself back as JSON through toString. Saved JSON carries
 * expiry_date as epoch milliseconds. Header and server data carry expires_in as seconds, which are
 * added to the current time.
 */
package com.caldalia.arseblog.model

import cz.msebera.android.httpclient.Header
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import java.util.Date

data class PatreonTokenInformation(
    val accessToken:String,
    val refreshToken:String,
    val expiresDate:Date) {
    companion object {
        /**
         * An absolute expiry_date, as written by toString, takes precedence over a relative
         * expires_in. Any JSONException, such as a missing token key, is printed and yields null.
         */
        fun generate(jsonRepresentation:String):PatreonTokenInformation? {
            try {
                val obj = JSONObject(jsonRepresentation)
                val access = obj.getString("access_token") ?: return null
                val refresh = obj.getString("refresh_token") ?: return null

                if (obj.has("expiry_date")) {
                    val expiry_date = obj.getString("expiry_date") ?: return null
                    val expiryDatetime = expiry_date.toLong()
                    return PatreonTokenInformation(access, refresh,
                        Date(expiryDatetime))

                } else {
                    val expiresIn = obj.getLong("expires_in") ?: return null
                    return PatreonTokenInformation(access, refresh,
                        expiryDate(expiresIn))
                }
            } catch (ex:JSONException) {
                ex.printStackTrace()
            }

            return null
        }
        /**
         * Returns null if any of the three headers is absent. When a header name repeats, the
         * first one wins.
         */
        fun generate(headers:Array<out Header>):PatreonTokenInformation? {
            val accessToken = (headers.firstOrNull { it.name == "access_token" } ?: return null).value
            val refreshToken = (headers.firstOrNull { it.name == "refresh_token" } ?: return null).value
            val expiresIn = (headers.firstOrNull { it.name == "expires_in" } ?: return null).value
            return PatreonTokenInformation(accessToken, refreshToken,
                expiryDate(expiresIn.toLong()))
        }

        /**
         * Example: appendingSeconds 3600 gives a date one hour after the moment of the call.
         */
        private fun expiryDate(appendingSeconds:Long):Date  {
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            calendar.add(Calendar.SECOND, appendingSeconds.toInt())
            return calendar.time
        }

    }

    override fun toString():String {
        val jsonObj = JSONObject()
        jsonObj.put("access_token", this.accessToken)
        jsonObj.put("refresh_token", this.refreshToken)
        // Expiry is saved as a millisecond string so generate reads it back through its
        // expiry_date branch.
        jsonObj.put("expiry_date", this.expiresDate.time.toString())

        return jsonObj.toString()
    }
}

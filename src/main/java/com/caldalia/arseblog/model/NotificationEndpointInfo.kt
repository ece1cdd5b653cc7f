/*
 * Pairs an endpoint ARN with its mutable list of topics. It converts to and from a JSON string
 * keyed endpoint_arn and topics, so generate can rebuild what generateJsonString wrote.
 */
package com.caldalia.arseblog.model

import org.json.JSONArray
import org.json.JSONObject

data class NotificationEndpointInfo (val endpointArn: String, var topics: MutableList<String>) {

    companion object {
        /**
         * Returns null for a null string or a missing topics array. Malformed JSON throws
         * JSONException from the constructor instead of returning null.
         */
        fun generate(jsonString: String?): NotificationEndpointInfo? {
            jsonString ?: return null
            val json = JSONObject(jsonString)
            val endpointArn = json.optString("endpoint_arn") ?: return null
            val topicsArray = json.optJSONArray("topics") ?: return null

            val topics = mutableListOf<String>()
            // Topics are copied in array order, so the order survives a round trip.
            for (i in 0 until topicsArray.length()) {
                topics.add(topicsArray.getString(i))
            }

            return NotificationEndpointInfo(endpointArn, topics)
        }
    }

    fun generateJsonString(): String {
        val topicsArray = JSONArray().apply {
            topics.forEach { put(it) }
        }

        val json = JSONObject().apply {
            put("endpoint_arn", endpointArn)
            put("topics", topicsArray)
        }

        return json.toString()
    }
}

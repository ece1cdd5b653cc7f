/*
 * Ties each notification channel to an SNS topic ARN given at construction, plus a string resource
 * for its title and a constant channel id string. Both getters are exhaustive when expressions, so
 * a new constant will not compile until it gets a branch in each.
 */
package com.caldalia.arseblog.model.enum_

import com.caldalia.arseblog.R

enum class ArseblogNotificationChannel(val topicArn: String) {

    BLOG("arn:aws:sns:eu-west-1:000000000000:arseblog_blog"),
    NEWS("arn:aws:sns:eu-west-1:000000000000:arseblog_news"),
    PODCASTS("arn:aws:sns:eu-west-1:000000000000:arseblog_podcasts");

    val titleResource: Int
        get() = when (this) {
            BLOG -> R.string.notification_channel_blog
            NEWS -> R.string.notification_channel_news
            PODCASTS -> R.string.notification_channel_podcasts
        }

    /**
     * Ids are literal strings, so they stay the same whatever the locale, unlike the title text
     * looked up through titleResource.
     */
    val channelId: String
        get() = when (this) {
            BLOG -> "NOTIFICATION_CHANNEL_BLOG"
            NEWS -> "NOTIFICATION_CHANNEL_NEWS"
            PODCASTS -> "NOTIFICATION_CHANNEL_PODCASTS"
        }
}

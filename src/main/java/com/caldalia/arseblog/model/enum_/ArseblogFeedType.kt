/*
 * Pairs each feed kind with a short string key and a fixed feed URL picked by a when over the
 * constant.
 */
package com.caldalia.arseblog.model.enum_

enum class ArseblogFeedType(val feedType: String) {
    BLOG("blog"),
    NEWS("news");

    val URL: String
        get() = when (this) {
            BLOG -> "https://arseblog.com/feed/"
            NEWS -> "https://arseblog.news/feed/"
        }
}

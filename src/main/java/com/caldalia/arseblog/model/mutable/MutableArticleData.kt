/*
 * Collects article fields one at a time as nullable vars and turns them into an ArticleData once
 * all eight are present. Each let passes on its field's value as a non-null parameter, so the
 * constructor sees only non-null arguments, and the first null found stops the chain and gives
 * null. The feed type enum is handed over as its string key, so ArseblogFeedType.NEWS becomes
 * "news".
 */
package com.caldalia.arseblog.model.mutable

import com.caldalia.arseblog.model.ArticleData
import com.caldalia.arseblog.model.enum_.ArseblogFeedType
import java.util.Date

/**
 * As a data class, its equals, hashCode and copy cover all eight vars, so two builders holding the
 * same values compare equal.
 */
data class MutableArticleData(
    var title: String? = null,
    var imageURL: String? = null,
    var publishedDate: Date? = null,
    var author: String? = null,
    var htmlContent: String? = null,
    var url: String? = null,
    var guid: String? = null,
    var feedType: ArseblogFeedType? = null
) {
    // Yields null unless every field has been set.
    fun generateArticleData() =
        title?.let { title ->
            imageURL?.let { imageURL ->
                publishedDate?.let { publishedDate ->
                    author?.let { author ->
                        htmlContent?.let { htmlContent ->
                            url?.let { url ->
                                guid?.let { guid ->
                                    feedType?.let { feedType ->
                                        ArticleData(
                                            title,
                                            imageURL,
                                            publishedDate,
                                            author,
                                            htmlContent,
                                            url,
                                            guid,
                                            feedType.feedType
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
}

/*
 * Gathers podcast fields as nullable vars and converts them into a PodcastData only when all seven
 * are known. Duration is held as an Int and passed through as it is, with no unit conversion here.
 */
package com.caldalia.arseblog.model.mutable

import com.caldalia.arseblog.model.PodcastData
import java.util.Date

data class MutablePodcastData(
    var title: String? = null,
    var publishedDate: Date? = null,
    var audioURL: String? = null,
    var description: String? = null,
    var imageURL: String? = null,
    var artist: String? = null,
    var duration: Int? = null,
) {
    // Yields null unless every field has been set.
    fun generatePodcastData(): PodcastData? {
        // Each nested let reads its field once and hands on that value as non-null, so a missing
        // duration at the innermost level still makes the whole chain return null without building
        // PodcastData.
        return title?.let { title ->
            publishedDate?.let { publishedDate ->
                audioURL?.let { audioURL ->
                    description?.let { description ->
                        imageURL?.let { imageURL ->
                            artist?.let { artist ->
                                duration?.let { duration ->
                                    PodcastData(
                                        title,
                                        publishedDate,
                                        audioURL,
                                        description,
                                        imageURL,
                                        artist,
                                        duration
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

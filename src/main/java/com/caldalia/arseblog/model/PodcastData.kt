/*
 * Read-only details of one podcast episode, Serializable so the whole object can be passed as one
 * value.
 */
package com.caldalia.arseblog.model

import java.io.Serializable
import java.util.Date

data class PodcastData (
    val title:String,
    val publishedDate: Date,
    val audioURL: String,
    val description: String,
    val imageURL: String,
    val artist: String,
    val duration: Int) : Serializable

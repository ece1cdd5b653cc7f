package com.caldalia.arseblog.model

import java.io.Serializable
import java.util.Date

/**
 * Serializable, so any field added must also be serializable.
 */
data class ArticleData(
    var title:String,
    var imageURL:String,
    var publishedDate:Date,
    var author:String,
    var htmlContent:String,
    var url:String,
    var guid:String,
    var feedType:String) : Serializable

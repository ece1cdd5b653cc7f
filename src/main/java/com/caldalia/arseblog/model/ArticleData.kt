/*
 * Room entity for one article row in table ArticleData. guid is the primary key, so each row needs
 * a distinct guid, and feedType is stored in column feed_type.
 */
package com.caldalia.arseblog.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable
import java.util.Date

@Entity(tableName = "ArticleData")
data class ArticleData(
    var title:String,
    var imageURL:String,
    var publishedDate:Date,
    var author:String,
    var htmlContent:String,
    var url:String,
    @PrimaryKey var guid:String,
    @ColumnInfo(name = "feed_type") var feedType:String) : Serializable

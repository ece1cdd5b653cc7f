/*
 * Reads, deletes and inserts ArticleData rows, selected by their feed_type column.
 */
package com.caldalia.arseblog.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.caldalia.arseblog.model.ArticleData

/* -------------------------------- ArticlesDAO -------------------------------- */

@Dao interface ArticlesDAO {

    @Query("SELECT * FROM ArticleData WHERE feed_type = :feedType")
    fun findByFeedType(feedType: String): List<ArticleData>

    /**
     * Combined with insertAll, this lets a feed's rows be replaced as a whole, so no stale
     * articles remain.
     */
    @Query("DELETE FROM ArticleData WHERE feed_type = :feedType")
    fun deleteByFeedType(feedType: String)

    /**
     * REPLACE overwrites a row whose primary key already exists instead of failing on the
     * conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(articles: List<ArticleData>)

}

/*
 * Looks up, inserts and updates DefaultStorageEntity rows keyed by title.
 */
package com.caldalia.arseblog.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.caldalia.arseblog.room.DefaultStorageEntity

@Dao
interface DefaultStorageEntityDAO {

    /**
     * Returns null when no row matches. Title is the primary key, so at most one row can match.
     */
    @Query("SELECT * FROM DefaultStorageEntity WHERE title = :title LIMIT 1" )
    fun findByTitle(title: String): DefaultStorageEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg entities: DefaultStorageEntity)

    /**
     * Matches rows by their title key, so an entity whose title is not stored changes nothing.
     */
    @Update
    fun update(vararg entity: DefaultStorageEntity)

}

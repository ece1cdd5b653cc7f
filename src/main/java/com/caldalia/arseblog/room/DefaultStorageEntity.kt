/*
 * Stores one optional string per unique title, as a key-value row.
 */
package com.caldalia.arseblog.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "DefaultStorageEntity")
data class DefaultStorageEntity(
    @PrimaryKey val title: String,
    var content: String?
)

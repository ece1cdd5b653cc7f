/*
 * Lets Room store Date fields as Long millisecond timestamps and read them back, passing null
 * through unchanged in both directions.
 */
package com.caldalia.arseblog.room

import androidx.room.TypeConverter
import java.util.Date

/* -------------------------------- RoomConverters -------------------------------- */

internal class RoomConverters {

    // ROOM CANNOT STORE JAVA DATES

    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return if (value != null)
            // Example: 0 becomes the epoch Date, and dateToTimestamp turns that Date back into 0.
            Date(value)
        else
            null
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return if (date != null)
            date.getTime()
        else
            null

    }
}

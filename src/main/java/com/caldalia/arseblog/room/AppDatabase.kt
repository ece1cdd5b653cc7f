/*
 * Declares the Room database holding ArticleData and DefaultStorageEntity rows and hands out one
 * shared instance. Callers get it with AppDatabase(context), which builds it at most once under a
 * lock. Articles are reached through articlesDAO. Default storage rows are reached only through
 * getDefaulStorageEntity and update, because their DAO accessor is protected.
 */
package com.caldalia.arseblog.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.caldalia.arseblog.model.ArticleData
import com.caldalia.arseblog.room.dao.ArticlesDAO
import com.caldalia.arseblog.room.dao.DefaultStorageEntityDAO

// Set up database
@Database(
    entities = arrayOf(
        ArticleData::class,
        DefaultStorageEntity::class
    ), version = 1, exportSchema = false
)
@TypeConverters(RoomConverters::class)
abstract class AppDatabase : RoomDatabase() {

    // Note: Add a function for each DAO entity

    abstract fun articlesDAO(): ArticlesDAO
    protected abstract fun defaultStorageDAO(): DefaultStorageEntityDAO

    companion object {
        /**
         * Volatile, so a thread that skips the lock still sees an instance that another thread
         * stored.
         */
        @Volatile private var instance: AppDatabase? = null
        private val LOCK = Any()

        /**
         * Double-checked: the second null check inside the lock stops two threads that both saw
         * null from building two databases.
         */
        operator fun invoke(context: Context) = instance
            ?: synchronized(LOCK) {
                instance
                    ?: buildDatabase(context).also { instance = it }
            }

        /**
         * fallbackToDestructiveMigration drops and recreates the tables when the version changes
         * and no migration exists, which loses every stored row.
         */
        private fun buildDatabase(context: Context) =
            Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                "app_database.db"
            ).fallbackToDestructiveMigration()
             .build()
    }


    /**
     * Returns the stored row for title, first inserting one with null content if none exists. To
     * save a change, alter content and pass the entity to update.
     */
    fun getDefaulStorageEntity(title: String) : DefaultStorageEntity {
        var entity = defaultStorageDAO().findByTitle(title)
        if (entity == null) {
            entity = DefaultStorageEntity(title, null)
            defaultStorageDAO().insertAll(entity)
        }
        return entity
    }
    fun update(entity: DefaultStorageEntity) {
        defaultStorageDAO().update(entity)
    }
}

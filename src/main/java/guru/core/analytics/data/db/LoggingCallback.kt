/*
 * Room callback that writes a Timber debug line when the database is created and each time it is
 * opened.
 */
package guru.core.analytics.data.db

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

import timber.log.Timber

internal class LoggingCallback : RoomDatabase.Callback() {
    override fun onCreate(db: SupportSQLiteDatabase) {
        Timber.d("database onCreate")
        super.onCreate(db)
    }

    override fun onOpen(db: SupportSQLiteDatabase) {
        Timber.d("database onOpen")
        super.onOpen(db)
    }
}

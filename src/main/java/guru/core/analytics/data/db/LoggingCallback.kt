package guru.core.analytics.data.db

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

import j.a.a_2

internal class LoggingCallback : RoomDatabase.Callback() {
    /**
     * Runs only when the database file is first created.
     */
    override fun onCreate(db: SupportSQLiteDatabase) {
        a_2.a("database onCreate")
        super.onCreate(db)
    }

    /**
     * Runs on every open, after onCreate on the first run.
     */
    override fun onOpen(db: SupportSQLiteDatabase) {
        a_2.a("database onOpen")
        super.onOpen(db)
    }
}

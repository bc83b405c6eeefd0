package guru.core.analytics.data.db.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import j.a.a_2

/**
 * Changes no schema; it only writes a log line.
 */
private val MIGRATION_1_TO_2: Migration = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        a_2.a("migrate 1 to 2")
    }
}

val MIGRATIONS = arrayOf<Migration>(
)

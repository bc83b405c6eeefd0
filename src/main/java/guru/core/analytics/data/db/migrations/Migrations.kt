/*
 * Declares a Room migration from schema 1 to 2 that only logs, and an empty MIGRATIONS array.
 */
package guru.core.analytics.data.db.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import timber.log.Timber

private val MIGRATION_1_TO_2: Migration = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        Timber.d("migrate 1 to 2")
    }
}

val MIGRATIONS = arrayOf<Migration>(
)

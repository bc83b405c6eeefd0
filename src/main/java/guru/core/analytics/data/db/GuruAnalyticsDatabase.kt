/*
 * Room database of event entities kept as a single shared instance. initialize builds it once from
 * the application context, with the migrations and a logging callback added. getInstance returns
 * that instance, and the transaction helpers pass their callback to runInTransactionEx on it.
 * initialize must run first, because getInstance throws while the instance is still null.
 */
package guru.core.analytics.data.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import guru.core.analytics.data.db.dao.EventDao
import guru.core.analytics.data.db.migrations.MIGRATIONS
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.utils.Converters
import guru.core.analytics.data.db.utils.TransactionResult
import guru.core.analytics.data.db.utils.runInTransactionEx

import io.reactivex.Maybe

import java.lang.ref.SoftReference

/**
 *  singleton implementation, created once by initialize and shared through getInstance
 */

@Database(
    entities = [EventEntity::class],
    version = 1,
    exportSchema = false,
)
@TypeConverters(Converters::class)
abstract class GuruAnalyticsDatabase : RoomDatabase() {

    abstract fun eventDao(): EventDao

    companion object {

        private const val dbName = "guru_analytics"

        @Volatile
        private var INSTANCE: GuruAnalyticsDatabase? = null

        /**
         * Held as a soft reference, so getContext throws if it was never set or if the referent
         * has been cleared.
         */
        private lateinit var appContext: SoftReference<Context>

        private fun getContext(): Context = appContext.get()!!

        private fun newInstance() =
            Room.databaseBuilder(
                getContext(),
                GuruAnalyticsDatabase::class.java,
                dbName
            ).addMigrations(*MIGRATIONS).addCallback(LoggingCallback())
                .build()

        fun getInstance(): GuruAnalyticsDatabase = INSTANCE!!

        @Synchronized
        fun initialize(
            context: Context
        ) {
            // Later calls do nothing, so the context from the first call stays in use;
            // @Synchronized keeps two threads from building two databases.
            if (INSTANCE == null) {
                appContext = SoftReference(context.applicationContext)
                INSTANCE = newInstance()
            }
        }

        /**
         * Without an initialized instance, the callback never runs and an empty Maybe is returned.
         */
        internal fun <T : Any> runInTransaction(callback: () -> TransactionResult<T>, default: T): Maybe<T> =
            INSTANCE?.runInTransactionEx(callback, default) ?: Maybe.empty()


        /**
         * Same as the overload above but with no default value, and it also returns an empty Maybe
         * when there is no instance.
         */
        internal fun <T : Any> runInTransaction(callback: () -> TransactionResult<T>): Maybe<T> =
            INSTANCE?.runInTransactionEx(callback) ?: Maybe.empty()
    }
}
